package com.galtatec.bridgepay.agent.data

/** An operator staff account. */
data class Operator(
  val id: Int,
  val name: String,
  val msisdn: String,
  val role: String,
  val active: Boolean,
)
