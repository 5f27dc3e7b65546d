package com.galtatec.bridgepay.agent.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.agent.AgentGradient
import com.galtatec.bridgepay.agent.AgentGreen
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.R
import com.galtatec.bridgepay.agent.i18n.t
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Sparks around the lockup: angle (radians), distance (share of half the short side), twinkle phase, size (dp).
private val SPARKS = listOf(
    Spark(0.4f, 0.55f, 0.0f, 4f), Spark(1.3f, 0.75f, 0.3f, 3f), Spark(2.2f, 0.6f, 0.6f, 5f),
    Spark(3.1f, 0.8f, 0.15f, 3f), Spark(4.0f, 0.5f, 0.45f, 4f), Spark(5.0f, 0.7f, 0.8f, 3f),
)

/** Brand splash: the lockup on the agent gradient, with twinkling sparks. */
@Composable
fun BridgeSplash() {
    val phase by rememberInfiniteTransition(label = "sparks").animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "twinkle",
    )
    Box(Modifier.fillMaxSize().background(AgentGreen).background(AgentGradient), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val r = size.minDimension / 2
            SPARKS.forEach { s ->
                val glow = 0.5f + 0.5f * sin(2 * PI * (phase + s.seed)).toFloat()
                drawCircle(
                    Color.White.copy(alpha = 0.2f + 0.6f * glow),
                    radius = s.sz.dp.toPx() * (0.6f + 0.4f * glow),
                    center = center + Offset(cos(s.ang), sin(s.ang)) * (s.rad * r),
                )
            }
        }
        Image(painterResource(R.drawable.pb_lockup), null, Modifier.size(160.dp))
    }
}

/** First screen when logged out: what the app does, then sign up or log in. */
@Composable
fun WelcomeOnboarding(onSignup: () -> Unit, onLogin: () -> Unit) {
    val panels = listOf(
        Panel(R.drawable.welcome_a1, t("Serve your customers"), t("Take deposits and pay out withdrawals at your counter.")),
        Panel(R.drawable.welcome_a2, t("Manage your float"), t("Buy and sell float and see your balance at any time.")),
        Panel(R.drawable.welcome_a3, t("Track your commissions"), t("See what every deposit and withdrawal earns you.")),
        Panel(R.drawable.welcome_a4, t("Grow your network"), t("Recruit sub-agents and keep their float topped up.")),
    )
    val pager = rememberPagerState { panels.size }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(pager, Modifier.weight(1f)) { i ->
            val p = panels[i]
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(painterResource(p.res), null, Modifier.widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1.5f), contentScale = ContentScale.Fit)
                Text(p.title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                Text(p.sub, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(panels.size) { i ->
                val on = i == pager.currentPage
                Box(Modifier.size(8.dp).background(if (on) AgentGreen else MaterialTheme.colorScheme.outlineVariant, CircleShape))
            }
        }
        Button(onSignup, Modifier.fillMaxWidth()) { Text(t("Sign up")) }
        OutlinedButton(onLogin, Modifier.fillMaxWidth()) { Text(t("Log in")) }
    }
}

/** Agent code, phone and PIN; then, for a new device, the one-time code. */
@Composable
fun LoginScreen(vm: AgentViewModel) {
    var code by rememberSaveable(vm.loginPrefillCode) { mutableStateOf(vm.loginPrefillCode) }
    var phone by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    val idle = !vm.busy
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (vm.otpPending) {
            Text(t("Verify this device"), style = MaterialTheme.typography.headlineMedium)
            Text(vm.otpHint)
            vm.otpDevCode?.let { Text(t("Test code: %1\$s", it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            KeypadField(t("Verification code"), otp, { otp = it }, KeypadKind.NUMBER, Modifier.fillMaxWidth())
            Button({ vm.verifyOtp(otp) }, Modifier.fillMaxWidth(), enabled = idle && otp.isNotBlank()) { Text(t("Verify")) }
            OutlinedButton({ vm.resendOtp() }, Modifier.fillMaxWidth(), enabled = idle) { Text(t("Resend code")) }
            TextButton({ otp = ""; vm.cancelOtp() }, enabled = idle) { Text(t("Cancel")) }
        } else {
            Text(t("Agent login"), style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                code, { code = it }, Modifier.fillMaxWidth(), label = { Text(t("Agent code")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            KeypadField(t("Phone number"), phone, { phone = it }, KeypadKind.PHONE, Modifier.fillMaxWidth())
            KeypadField(t("PIN"), pin, { pin = it }, KeypadKind.PIN, Modifier.fillMaxWidth())
            Button(
                { vm.login(code.trim(), phone, pin) }, Modifier.fillMaxWidth(),
                enabled = idle && code.isNotBlank() && phone.isNotBlank() && pin.isNotBlank(),
            ) { Text(t("Log in")) }
            TextButton({ vm.goWelcome() }) { Text(t("Back")) }
        }
    }
}
