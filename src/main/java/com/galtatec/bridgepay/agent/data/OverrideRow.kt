package com.galtatec.bridgepay.agent.data

/** A row of override commission earnings. */
data class OverrideRow(
  val amount: Double,
  val base: Double,
  val kind: String,
  val fromAgent: String,
  val date: String,
)
