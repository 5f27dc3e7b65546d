package com.galtatec.bridgepay.agent.ui

import androidx.compose.runtime.Composable
import com.galtatec.bridgepay.agent.AgentViewModel

// PLACEHOLDER (h-auth replaces this file)
@Composable fun BridgeSplash() {}
@Composable fun WelcomeOnboarding(onSignup: () -> Unit, onLogin: () -> Unit) {}
@Composable fun LoginScreen(vm: AgentViewModel) {}
