/*
 * One commission entry with kind, base and amount values, and its date held as a string.
 */
package com.galtatec.bridgepay.agent.data

data class Commission(
    val kind: String,
    val base: Double,
    val amount: Double,
    val date: String,
)
