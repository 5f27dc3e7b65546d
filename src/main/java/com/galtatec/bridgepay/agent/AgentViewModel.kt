package com.galtatec.bridgepay.agent

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galtatec.bridgepay.agent.data.AgentApi
import com.galtatec.bridgepay.agent.data.LoginOut
import com.galtatec.bridgepay.agent.data.Res
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AgentViewModel : ViewModel() {

    /**
     * Encodes a captured signup document to base64 JPEG off the main thread
     * and always removes the camera temp file afterwards.
     */
    private fun ingestSignupDoc(epoch: Int, key: String, uri: Uri, tmp: Uri) {
        viewModelScope.launch {
            val b64 = try {
                // NonCancellable lets the encode finish even if the scope is cancelled, so the
                // finally block always runs after it rather than racing a cancelled encode.
                withContext(NonCancellable + Dispatchers.IO) { uriToJpegB64(uri) }
            } finally {
                // Also NonCancellable, so the camera temp file is deleted even when the encode
                // throws or the ViewModel is cleared.
                withContext(NonCancellable + Dispatchers.IO) { deleteCameraTemp(tmp) }
            }
            // A signup reset since launch makes this result stale.
            if (epoch != signupEpoch.get()) return@launch
            if (b64 != null) {
                signupDocs[key] = b64
                acceptDocRetake(key)
            } else {
                docFail[key] = true
            }
            // Cleared on both success and failure, so the preparing flag never sticks for this
            // key.
            docPrep[key] = false
        }
    }

    private fun <T> loadInto(setState: (Load) -> Unit, fetch: suspend () -> Res<T>, apply: (T) -> Unit) {
        viewModelScope.launch {
            setState(Load.LOADING)
            try {
                // Any exception from fetch or apply ends in ERROR; OK is set only after apply has
                // returned without throwing.
                when (val r = fetch()) {
                    is Res.Ok -> {
                        apply(r.data)
                        setState(Load.OK)
                    }
                    is Res.Err -> setState(Load.ERROR)
                }
            } catch (e: Exception) {
                // Catching Exception also catches CancellationException, so a cancelled load is
                // shown as ERROR.
                setState(Load.ERROR)
            }
        }
    }

    fun login(agentCode: String, msisdn: String, pin: String) = busy {
        when (val r = AgentApi.login(agentCode, msisdn, pin, session.deviceId())) {
            is Res.Ok -> when (val o = r.data) {
                is LoginOut.Done -> completeLogin(o.result)
                is LoginOut.Otp -> {
                    // The OTP fields are all set before otpPending, so they are already filled
                    // when the pending flag turns true.
                    otpChallenge = o.challengeId
                    otpDevCode = o.devCode
                    otpHint = o.hint
                    otpPending = true
                }
            }
            is Res.Err -> snackbar = r.message
        }
    }

    fun signupStart(msisdn: String, businessName: String, onOtp: () -> Unit) = busy {
        when (val r = AgentApi.registerStart(msisdn, businessName)) {
            is Res.Ok -> {
                // Documents collected for a different number no longer apply.
                if (signupMsisdn.isNotBlank() && msisdn != signupMsisdn) {
                    clearSignupDocs()
                }
                signupMsisdn = msisdn
                // A blank or absent debug_otp is stored as null rather than as an empty string.
                signupDebugOtp = r.data.optString("debug_otp").ifBlank { null }
                onOtp()
            }
            is Res.Err -> snackbar = r.message
        }
    }
}
