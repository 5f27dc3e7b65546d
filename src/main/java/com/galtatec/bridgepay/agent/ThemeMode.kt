package com.galtatec.bridgepay.agent

/** The agent-chosen theme override. SYSTEM follows the OS;
 *  LIGHT/DARK force a side regardless. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** Stored form of a [ThemeMode]: "system", "light" or "dark". */
fun key(m: ThemeMode): String = m.name.lowercase()

/** Reads a stored theme; anything unknown follows the system. */
fun themeModeOf(s: String): ThemeMode = ThemeMode.entries.firstOrNull { key(it) == s } ?: ThemeMode.SYSTEM
