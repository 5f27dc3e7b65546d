package com.galtatec.bridgepay.agent.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A quick action. */
internal data class QA(
    val label: String, val icon: ImageVector, val route: String, val accent: Color
)
