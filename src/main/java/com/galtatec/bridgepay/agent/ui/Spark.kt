package com.galtatec.bridgepay.agent.ui

// A spark (polar position + size).
internal data class Spark(val ang: Float, val rad: Float, val seed: Float, val sz: Float)
