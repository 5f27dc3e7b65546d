package com.galtatec.bridgepay.agent

import com.galtatec.bridgepay.agent.data.AgentApi
import com.galtatec.bridgepay.agent.data.Res
import org.json.JSONObject

// Document rejections and OTP rejections go to their own callbacks;
// any other failure surfaces as a snackbar.
internal suspend fun AgentViewModel.signupSubmit(
    body: JSONObject,
    onDone: () -> Unit,
    onDocsRejected: (String) -> Unit,
    onOtpRejected: (String) -> Unit,
) {
    val r = AgentApi.register(body)
    if (r is Res.Err) {
        when {
            // Document error codes are checked before the OTP code, so a code in both sets goes to
            // onDocsRejected.
            r.code in AgentViewModel.DOC_ERROR_CODES -> onDocsRejected(r.message)
            r.code == AgentViewModel.OTP_ERROR_CODE -> onOtpRejected(r.message)
            else -> snackbar = r.message.trimEnd('.') +
                ". Nothing you entered was lost — tap Submit application again, or go back to change an answer."
        }
        // Every error path returns before any pending state or session is written, so a failed
        // submit leaves the signup state untouched.
        return
    }
    val res = (r as Res.Ok).data
    // Reply is { data: { agent_code } }; a flat { agent_code } is
    // tolerated too.
    val d = res.optJSONObject("data") ?: res
    // A blank agent_code becomes null, stored as "" for pendingCode and the session.
    val code = d.optString("agent_code").takeIf { it.isNotBlank() }
    signupAgentCode = code
    // The body's msisdn wins; signupMsisdn is the fallback when it is missing or blank.
    val ms = body.optString("msisdn").takeIf { it.isNotBlank() } ?: signupMsisdn
    pendingMsisdn = ms
    pendingCode = code ?: ""
    statusState = "pending"
    session.setPending(ms, code ?: "")
    onDone()
}
