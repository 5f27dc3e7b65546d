/*
 * Holds one row as immutable fields; date, direction and state are unvalidated strings.
 */
package com.galtatec.bridgepay.agent.data

data class StmtRow(
    val code: String,
    val type: String,
    val amount: Double,
    val direction: String,
    val counterparty: String,
    val date: String,
    val state: String,
)
