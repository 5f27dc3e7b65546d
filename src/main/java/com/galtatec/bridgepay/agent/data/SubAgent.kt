/*
 * Immutable per-sub-agent snapshot; nothing is validated, so amounts, counts, health and state
 * keep whatever values were passed.
 */
package com.galtatec.bridgepay.agent.data

data class SubAgent(
    val id: Int,
    val name: String,
    val agentCode: String,
    val floatBalance: Double,
    val floatAllocated: Double,
    val todayVolume: Int,
    val commissionEarned: Double,
    val overrideOwed: Double,
    val health: String,
    val state: String,
)
