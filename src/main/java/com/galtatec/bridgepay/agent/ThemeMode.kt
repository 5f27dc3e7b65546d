package com.galtatec.bridgepay.agent

/** The agent-chosen theme override. SYSTEM follows the OS;
 *  LIGHT/DARK force a side regardless. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
