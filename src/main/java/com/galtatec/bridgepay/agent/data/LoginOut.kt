package com.galtatec.bridgepay.agent.data

/** Login either completes, or needs an OTP step. */
sealed class LoginOut {
    data class Done(val result: LoginResult) : LoginOut()
    /**
     * Pending OTP step identified by challengeId. devCode may be null.
     */
    data class Otp(
        val challengeId: String,
        val devCode: String?,
        val hint: String,
        val testMode: Boolean,
    ) : LoginOut()
}
