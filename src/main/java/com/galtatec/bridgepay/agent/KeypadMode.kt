package com.galtatec.bridgepay.agent

import com.galtatec.bridgepay.agent.ui.AgentKeypadController

/** Keypad modes the scaffold can bring back; only numeric is used. */
enum class FlexKeypadMode { Numeric }

/** Re-opens a closed keypad on the last field's spec (close() keeps it), e.g. after an unlock. */
fun AgentKeypadController.showFor(mode: FlexKeypadMode) {
    val s = source
    if (s != null && !isOpen) open(mode, s)
}
