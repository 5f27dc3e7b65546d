package com.galtatec.bridgepay.agent.ui

// Faults a date-of-birth entry can have.
internal enum class DobFault { FORMAT, MONTH, DAY, YEAR, FUTURE }
