package com.galtatec.bridgepay.agent.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared open/close state for the agent's in-house on-screen keypad.
 *
 * Only one field is actively editing at a time, so a single controller — one
 * [activeId] + one [spec] + one [heightPx] — driven by the focused field is enough.
 */
class AgentKeypadController {
    /** Which field (tag) is currently being typed, or null when the keypad is hidden. */
    var activeId by mutableStateOf<Any?>(null)
        /**
         * Only open and close change the id, so opening always comes with a spec.
         */
        private set

    /** Measured height of the on-screen keypad sheet (px). */
    var heightPx by mutableIntStateOf(0)

    /** Holder of the active field's spec, read live so the sheet tracks edits. */
    internal var source by mutableStateOf<State<AgentKeypadSpec>?>(null)

    /** The active field's spec. */
    val spec: AgentKeypadSpec? get() = source?.value

    val isOpen: Boolean get() = activeId != null

    /** Open the keypad for [id], reading live from [spec]. */
    fun open(id: Any, spec: State<AgentKeypadSpec>) {
        // The id is set before the spec source, and isOpen depends on the id alone.
        activeId = id
        source = spec
    }

    /**
     * Only the id is cleared; the old spec stays in place, so spec can be non-null while isOpen is
     * false.
     */
    fun close() { activeId = null }
}
