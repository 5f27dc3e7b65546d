package com.galtatec.bridgepay.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

// PLACEHOLDER (h-chrome replaces this file)
val LocalAgentKeypad = staticCompositionLocalOf { AgentKeypadController() }
@Composable fun KeypadField(label: String, value: String, onChange: (String) -> Unit, kind: KeypadKind, modifier: Modifier = Modifier) {}
@Composable fun AgentKeypadSheet(controller: AgentKeypadController) {}
@Composable fun AgentKeypadDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {}
