package com.galtatec.bridgepay.agent.data

import org.json.JSONObject

/** A money operation either completes, or needs an OTP step. */
sealed class MoneyOut {
    /**
     * Carries the raw JSONObject and leaves field parsing to callers.
     */
    data class Done(val data: JSONObject) : MoneyOut()
    /**
     * Holds the same fields as LoginOut.Otp. devCode may be null.
     */
    data class Otp(
        val challengeId: String,
        val devCode: String?,
        val hint: String,
        val testMode: Boolean,
    ) : MoneyOut()
}
