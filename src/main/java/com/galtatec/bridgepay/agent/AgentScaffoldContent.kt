/*
 * Picks the agent app's top-level screen from the view model's flags, inside a Scaffold that hosts
 * the shared snackbar. The splash comes first, then the pre-login screen chosen by authStep, then
 * the main scaffold, and the lock overlay sits on top of whichever one is showing. Every choice
 * reads vm directly, and the class keeps no state beyond its constructor references.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.galtatec.bridgepay.agent.ui.AgentSignupFlow
import com.galtatec.bridgepay.agent.ui.ApplicationStatusScreen
import com.galtatec.bridgepay.agent.ui.BridgeSplash
import com.galtatec.bridgepay.agent.ui.LocalAgentKeypad
import com.galtatec.bridgepay.agent.ui.LoginScreen
import com.galtatec.bridgepay.agent.ui.WelcomeOnboarding

/**
 * Root scaffold of the agent app: shows the splash, the onboarding/login
 * flow or the main scaffold depending on the view model's state, with the
 * inactivity lock screen drawn on top while logged in and locked.
 */
class AgentScaffoldContent(
    private val vm: AgentViewModel,
    private val snack: SnackbarHostState,
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke() {
        // Only the unlocked case does anything: after an unlock, or on first composition while
        // unlocked, the keypad is asked for numeric mode, and locking leaves the keypad as it was.
        val keypad = LocalAgentKeypad.current
        // Re-run whenever the lock state changes.
        LaunchedEffect(vm.locked) { if (!vm.locked) keypad.showFor(FlexKeypadMode.Numeric) }

        Scaffold(snackbarHost = { SnackbarHost(snack) }) { innerPadding ->
            Box(Modifier.fillMaxSize().padding(innerPadding)) {
                // The splash wins whenever either flag says the app isn't ready, even if the user
                // is already logged in.
                if (!vm.splashDone || vm.loading) {
                    BridgeSplash()
                } else if (!vm.loggedIn) {
                    when (vm.authStep) {
                        AgentViewModel.AuthStep.WELCOME ->
                            WelcomeOnboarding(
                                onSignup = { vm.startSignup() },
                                onLogin = { vm.goLogin() },
                            )
                        AgentViewModel.AuthStep.SIGNUP ->
                            key(vm.signupSessionId) {
                                AgentSignupFlow(
                                    vm = vm,
                                    onBackToWelcome = { vm.goWelcome() },
                                    onBackToLogin = { vm.goLogin() },
                                )
                            }
                        AgentViewModel.AuthStep.STATUS -> ApplicationStatusScreen(vm)
                        AgentViewModel.AuthStep.LOGIN -> LoginScreen(vm)
                    }
                } else {
                    MainScaffold(vm)
                }

                // Inactivity lock overlay.
                if (vm.loggedIn && vm.locked) {
                    // It is drawn after the content in the same Box so it covers it, and vm.unlock
                    // is passed to showBiometricPrompt as its callback rather than called
                    // directly.
                    LockScreen(onUnlock = {
                        showBiometricPrompt(activity, { vm.unlock() })
                    })
                }
            }
        }
    }
}
