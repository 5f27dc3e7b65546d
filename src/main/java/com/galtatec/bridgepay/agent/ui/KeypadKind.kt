package com.galtatec.bridgepay.agent.ui

/** What keypad layout to draw for the focused field. */
enum class KeypadKind { NUMBER, DECIMAL, PHONE, PIN }
