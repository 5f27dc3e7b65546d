package com.galtatec.bridgepay.agent.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.galtatec.bridgepay.agent.AgentViewModel

// PLACEHOLDER (h-signup replaces this file)
@Composable fun AgentSignupFlow(vm: AgentViewModel, onBackToWelcome: () -> Unit, onBackToLogin: () -> Unit) {}
@Composable fun ApplicationStatusScreen(vm: AgentViewModel) {}
internal suspend fun b64Thumb(b64: String): Bitmap? = null
