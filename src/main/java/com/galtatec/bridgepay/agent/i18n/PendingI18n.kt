package com.galtatec.bridgepay.agent.i18n

// PLACEHOLDER (h-chrome replaces this file)
val AGENT_I18N: Map<String, Map<String, String>> = emptyMap()
