/*
 * Immutable snapshot of an agent's float balance, commissions, today's deposit and withdrawal
 * counts, and KYC requirement.
 */
package com.galtatec.bridgepay.agent.data

data class AgentDash(
    val floatBalance: Double,
    val currency: String,
    val todayCommission: Double,
    val totalCommission: Double,
    val todayDeposits: Int,
    val todayWithdrawals: Int,
    val operator: String,
    val agentCode: String,
    val requiresKyc: Boolean,
)
