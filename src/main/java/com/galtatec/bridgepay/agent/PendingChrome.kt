package com.galtatec.bridgepay.agent

import androidx.compose.runtime.Composable

// PLACEHOLDER (h-chrome replaces this file)
enum class FlexKeypadMode { Numeric }
fun com.galtatec.bridgepay.agent.ui.AgentKeypadController.showFor(mode: FlexKeypadMode) {}
@Composable fun LockScreen(onUnlock: () -> Unit) {}
fun showBiometricPrompt(activity: MainActivity, onSuccess: () -> Unit) {}
@Composable fun SettingsScreen(vm: AgentViewModel, onBack: () -> Unit, onChangePin: () -> Unit, onLanguage: () -> Unit) {}
