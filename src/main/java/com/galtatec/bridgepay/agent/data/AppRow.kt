/*
 * One row pairing a reference, business name, MSISDN, state and agent code, all plain strings.
 */
package com.galtatec.bridgepay.agent.data

data class AppRow(
    val reference: String,
    val businessName: String,
    val msisdn: String,
    val state: String,
    val agentCode: String,
)
