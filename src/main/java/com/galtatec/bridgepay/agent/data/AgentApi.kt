/*
 * Wraps a JSON-over-HTTP backend for the agent app: every public function builds a JSON body,
 * sends it as a POST through call, and maps the reply to Res.Ok with a typed model or to Res.Err
 * with a message. Login and the float-moving operations can stop at a one-time-code step; the
 * caller then finishes login with otpVerify, or repeats the same money call with the challenge id
 * and code. Functions that take a token send it as a Bearer header, while login, the OTP calls and
 * the registration calls send none. Lists and models are read from the "data" object of each
 * reply.
 */
package com.galtatec.bridgepay.agent.data

import com.galtatec.bridgepay.agent.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AgentApi {
    // The system property points the app at another backend (the stand-in on this machine for runs and tests).
    private val base get() = System.getProperty("agent.api.base") ?: BuildConfig.API_BASE

    /**
     * Runs the blocking HTTP work on the IO dispatcher and never throws for network or parse
     * problems; those become Res.Err, and the connection is always disconnected in finally.
     */
    private suspend fun call(path: String, body: JSONObject?, token: String?): Res<JSONObject> =
        withContext(Dispatchers.IO) {
            var c: HttpURLConnection? = null
            try {
                // The body is written before responseCode is read, because reading the code sends
                // the request; with a null body no Content-Type is set and nothing is written.
                c = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 20000; readTimeout = 20000
                    setRequestProperty("Accept", "application/json")
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = c.responseCode
                // Non-2xx replies are read from errorStream, which can be null, in which case the
                // text falls back to "{}".
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                // Text that is not valid JSON makes JSONObject throw, and the catch below turns
                // that into Res.Err with the parser's message.
                val j = if (text.isBlank()) JSONObject() else JSONObject(text)
                // Success needs both a 2xx code and no "status":"error"; for example 200 with
                // {"status":"error","message":"Low float"} gives Err("Low float", null), and 500
                // with an empty body gives Err("Failed (500)", null).
                if (code in 200..299 && j.optString("status") != "error")
                    Res.Ok(j) else Res.Err(j.optString("message", "Failed ($code)"), j.optString("code").ifBlank { null })
            } catch (e: Exception) { Res.Err(e.message ?: "Network error") } finally { c?.disconnect() }
        }

    /**
     * Missing or non-object "data" becomes an empty object, so the opt* reads below fall back to
     * their defaults instead of failing.
     */
    private fun dataOrEmpty(j: JSONObject) = j.optJSONObject("data") ?: JSONObject()

    /**
     * Shared path for buy, sell, disburse and recall: the first call carries only the PIN, and a
     * second call with the challenge id and code completes an OTP-gated transfer.
     */
    private suspend fun money(path: String, body: JSONObject, token: String,
                              pin: String, otpChallengeId: String?, otpCode: String?): Res<MoneyOut> {
        // This mutates the caller's body object, so a reused JSONObject keeps the pin and any OTP
        // fields.
        body.put("pin", pin)
        // The OTP pair is sent only when both parts are non-blank; one of them alone is dropped.
        if (!otpChallengeId.isNullOrBlank() && !otpCode.isNullOrBlank())
            body.put("otp_challenge_id", otpChallengeId).put("otp_code", otpCode)
        return when (val r = call(path, body, token)) {
            is Res.Ok -> {
                val d = dataOrEmpty(r.data)
                // A successful reply that flags otp_required is still Res.Ok, but as MoneyOut.Otp,
                // and a blank dev_code becomes null.
                if (d.optBoolean("otp_required"))
                    Res.Ok(MoneyOut.Otp(d.optString("challenge_id"),
                        d.optString("dev_code").ifBlank { null }, d.optString("hint"),
                        d.optBoolean("test_mode")))
                else Res.Ok(MoneyOut.Done(d))
            }
            is Res.Err -> r
        }
    }

    /**
     * Sent without a token; the reply either completes login or returns an OTP challenge that must
     * be passed to otpVerify.
     */
    suspend fun login(agentCode: String, msisdn: String, pin: String, deviceId: String): Res<LoginOut> {
        return when (val r = call("/agent/login", JSONObject().put("agent_code", agentCode).put("msisdn", msisdn)
            .put("pin", pin).put("device_id", deviceId), null)) {
            is Res.Ok -> {
                val d = dataOrEmpty(r.data)
                if (d.optBoolean("otp_required"))
                    Res.Ok(LoginOut.Otp(d.optString("challenge_id"), d.optString("dev_code").ifBlank { null },
                        d.optString("hint"), d.optBoolean("test_mode")))
                else Res.Ok(LoginOut.Done(asLoginResult(d)))
            }
            is Res.Err -> r
        }
    }

    /**
     * A missing "agent" object yields an empty name, is_super_agent false and tier "outlet"; a
     * missing token yields an empty string.
     */
    private fun asLoginResult(d: JSONObject): LoginResult {
        val a = d.optJSONObject("agent") ?: JSONObject()
        return LoginResult(d.optString("token"), a.optString("name"), a.optBoolean("is_super_agent"),
            a.optString("tier", "outlet"))
    }

    /**
     * Completes an OTP-gated login and produces the same LoginResult shape as a direct login.
     */
    suspend fun otpVerify(challengeId: String, code: String): Res<LoginResult> =
        when (val r = call("/auth/otp/verify",
            JSONObject().put("challenge_id", challengeId).put("code", code), null)) {
            is Res.Ok -> Res.Ok(asLoginResult(dataOrEmpty(r.data)))
            is Res.Err -> r
        }

    /**
     * Returns the raw reply without mapping it to a model.
     */
    suspend fun otpResend(challengeId: String): Res<JSONObject> =
        call("/auth/otp/resend", JSONObject().put("challenge_id", challengeId), null)

    // ---- Registration (sent without a token) ----
    suspend fun registerStart(msisdn: String, businessName: String): Res<JSONObject> =
        call("/agent/register/start", JSONObject().put("msisdn", msisdn).put("business_name", businessName), null)

    /**
     * The caller's body is forwarded unchanged, so the caller supplies every field.
     */
    suspend fun register(body: JSONObject): Res<JSONObject> =
        call("/agent/register", body, null)

    suspend fun registerStatus(msisdn: String): Res<JSONObject> =
        call("/agent/register/status", JSONObject().put("msisdn", msisdn), null)

    suspend fun registerCustomer(token: String, msisdn: String, name: String, idNumber: String, pin: String): Res<JSONObject> =
        call("/agent/register_customer",
            JSONObject().put("msisdn", msisdn).put("name", name).put("id_number", idNumber).put("pin", pin), token)

    /**
     * Requests at most 60 rows; missing amounts come back as NaN from optDouble and missing
     * strings as empty.
     */
    suspend fun statement(token: String): Res<List<StmtRow>> =
        when (val r = call("/agent/statement", JSONObject().put("limit", 60), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("statement") ?: JSONArray()
                // getJSONObject runs outside call's try, so an array entry that is not an object
                // raises JSONException to the caller instead of becoming Res.Err.
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o ->
                    StmtRow(o.optString("code"), o.optString("type"), o.optDouble("amount"),
                        o.optString("direction"), o.optString("counterparty"), o.optString("date"), o.optString("state"))
                } })
            }
            is Res.Err -> r
        }

    /**
     * Goes through money, so the result may be an OTP challenge instead of a completed transfer.
     */
    suspend fun sellFloat(token: String, amount: Double, pin: String, otpChallengeId: String? = null, otpCode: String? = null): Res<MoneyOut> =
        money("/agent/sell_float", JSONObject().put("amount", amount), token, pin, otpChallengeId, otpCode)

    /**
     * Currency defaults to "KES" when absent; missing numeric fields read as NaN, and a missing
     * sub_agent_count reads as 0.
     */
    suspend fun superDashboard(token: String): Res<SuperDash> =
        when (val r = call("/superagent/dashboard", JSONObject(), token)) {
            is Res.Ok -> Res.Ok(dataOrEmpty(r.data).let { d -> SuperDash(
                d.optString("name"), d.optString("agent_code"), d.optDouble("own_float"),
                d.optDouble("network_float"), d.optDouble("float_disbursed"),
                d.optInt("sub_agent_count"), d.optDouble("override_earned"), d.optString("currency", "KES")) })
            is Res.Err -> r
        }

    /**
     * Missing ids and today_volume read as 0 and missing money fields as NaN.
     */
    suspend fun subAgents(token: String): Res<List<SubAgent>> =
        when (val r = call("/superagent/subagents", JSONObject(), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("sub_agents") ?: JSONArray()
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o -> SubAgent(
                    o.optInt("id"), o.optString("name"), o.optString("agent_code"),
                    o.optDouble("float_balance"), o.optDouble("float_allocated"), o.optInt("today_volume"),
                    o.optDouble("commission_earned"), o.optDouble("override_owed"),
                    o.optString("health"), o.optString("state")) } })
            }
            is Res.Err -> r
        }

    suspend fun buyBulk(token: String, amount: Double): Res<JSONObject> =
        call("/superagent/buy_bulk", JSONObject().put("amount", amount), token)

    /**
     * Disburse and recall share the sub-agent id plus amount body and the PIN and OTP flow of
     * money.
     */
    suspend fun disburse(token: String, subAgentId: Int, amount: Double, pin: String, otpChallengeId: String? = null, otpCode: String? = null): Res<MoneyOut> =
        money("/superagent/disburse", JSONObject().put("sub_agent_id", subAgentId).put("amount", amount), token, pin, otpChallengeId, otpCode)

    suspend fun recall(token: String, subAgentId: Int, amount: Double, pin: String, otpChallengeId: String? = null, otpCode: String? = null): Res<MoneyOut> =
        money("/superagent/recall", JSONObject().put("sub_agent_id", subAgentId).put("amount", amount), token, pin, otpChallengeId, otpCode)

    suspend fun overrides(token: String): Res<List<OverrideRow>> =
        when (val r = call("/superagent/overrides", JSONObject(), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("overrides") ?: JSONArray()
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o -> OverrideRow(
                    o.optDouble("amount"), o.optDouble("base"), o.optString("kind"),
                    o.optString("from_agent"), o.optString("date")) } })
            }
            is Res.Err -> r
        }

    /**
     * Sends every applicant field, including the starter float, in a single request and returns
     * the raw reply.
     */
    suspend fun recruit(token: String, businessName: String, applicantName: String, msisdn: String,
                        regNo: String, kraPin: String, idNumber: String, starterFloat: Double): Res<JSONObject> =
        call("/superagent/recruit", JSONObject()
            .put("business_name", businessName).put("applicant_name", applicantName).put("msisdn", msisdn)
            .put("business_reg_no", regNo).put("kra_pin", kraPin).put("id_number", idNumber)
            .put("starter_float", starterFloat), token)

    suspend fun applications(token: String): Res<List<AppRow>> =
        when (val r = call("/superagent/applications", JSONObject(), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("applications") ?: JSONArray()
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o -> AppRow(
                    o.optString("reference"), o.optString("business_name"), o.optString("msisdn"),
                    o.optString("state"), o.optString("agent_code")) } })
            }
            is Res.Err -> r
        }

    /**
     * requires_kyc is false when the field is absent; counts default to 0 and currency to "KES".
     */
    suspend fun dashboard(token: String): Res<AgentDash> =
        when (val r = call("/agent/dashboard", JSONObject(), token)) {
            is Res.Ok -> Res.Ok(dataOrEmpty(r.data).let { d -> AgentDash(
                d.optDouble("float_balance"), d.optString("currency", "KES"),
                d.optDouble("today_commission"), d.optDouble("total_commission"),
                d.optInt("today_deposits"), d.optInt("today_withdrawals"),
                d.optString("operator"), d.optString("agent_code"),
                d.optBoolean("requires_kyc", false)) })
            is Res.Err -> r
        }

    suspend fun deposit(token: String, customer: String, amount: Double): Res<JSONObject> =
        call("/agent/deposit", JSONObject().put("customer_msisdn", customer).put("amount", amount), token)

    /**
     * The customer's PIN goes in the body as customer_pin, while the agent is identified only by
     * the token.
     */
    suspend fun withdraw(token: String, customer: String, amount: Double, customerPin: String): Res<JSONObject> =
        call("/agent/withdraw", JSONObject().put("customer_msisdn", customer).put("amount", amount)
            .put("customer_pin", customerPin), token)

    /**
     * Same PIN and OTP flow as sellFloat through money.
     */
    suspend fun buyFloat(token: String, amount: Double, pin: String, otpChallengeId: String? = null, otpCode: String? = null): Res<MoneyOut> =
        money("/agent/buy_float", JSONObject().put("amount", amount), token, pin, otpChallengeId, otpCode)

    /**
     * Requests at most 50 rows, parsed like statement.
     */
    suspend fun commissions(token: String): Res<List<Commission>> =
        when (val r = call("/agent/commissions", JSONObject().put("limit", 50), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("commissions") ?: JSONArray()
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o ->
                    Commission(o.optString("kind"), o.optDouble("base"), o.optDouble("amount"), o.optString("date"))
                } })
            }
            is Res.Err -> r
        }

    suspend fun operators(token: String): Res<List<Operator>> =
        when (val r = call("/agent/operators", JSONObject(), token)) {
            is Res.Ok -> {
                val a = dataOrEmpty(r.data).optJSONArray("operators") ?: JSONArray()
                Res.Ok((0 until a.length()).map { a.getJSONObject(it).let { o ->
                    Operator(o.optInt("id"), o.optString("name"), o.optString("msisdn"),
                        o.optString("role"), o.optBoolean("active"))
                } })
            }
            is Res.Err -> r
        }

    /**
     * Sends the new operator's PIN in the body and returns the raw reply.
     */
    suspend fun operatorAdd(token: String, name: String, msisdn: String, pin: String): Res<JSONObject> =
        call("/agent/operators/add", JSONObject().put("name", name).put("msisdn", msisdn).put("pin", pin), token)
}
