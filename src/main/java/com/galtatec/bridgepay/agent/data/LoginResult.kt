package com.galtatec.bridgepay.agent.data

/** Result of a successful agent login. */
data class LoginResult(
    val token: String,
    val name: String,
    val isSuper: Boolean,
    val tier: String,
)
