/*
 * Holds totals immutably; amounts are plain Doubles, with the currency carried as a separate
 * string.
 */
package com.galtatec.bridgepay.agent.data

data class SuperDash(
    val name: String,
    val agentCode: String,
    val ownFloat: Double,
    val networkFloat: Double,
    val floatDisbursed: Double,
    val subAgentCount: Int,
    val overrideEarned: Double,
    val currency: String,
)
