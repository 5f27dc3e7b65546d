package com.galtatec.bridgepay.agent.ui

/**
 * Spec for the in-house on-screen keypad.
 *
 * [value] is a plain snapshot of the field's text; [onChange] pushes the next
 * string back to whatever state owns the field. [kind] picks the layout;
 * [isPin] marks a PIN entry.
 */
class AgentKeypadSpec(
    val label: String,
    val kind: KeypadKind,
    val isPin: Boolean,
    val value: String,
    val onChange: (String) -> Unit,
)
