package com.galtatec.bridgepay.agent.testing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.MainActivity
import com.galtatec.bridgepay.agent.backend.AgentBackend
import com.galtatec.bridgepay.agent.data.Session
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts MainActivity as the launcher does, against a freshly seeded backend stand-in; returns once the splash is gone. */
fun RobolectricComposeRule.launchApp(): ActivityHost<MainActivity> {
    // This step clears every session, trusted device and one-time code, so no test sees another
    // test's state.
    AgentBackend.reset()
    // Reading baseUrl starts the local server once, on a free port chosen by the system.
    System.setProperty("agent.api.base", AgentBackend.baseUrl)
    val host = ActivityHost(Robolectric.buildActivity(MainActivity::class.java).setup())
    setContent { host.Content() }
    // The ViewModel comes from the activity's own store, so the wait below sees the app's real
    // state.
    val vm = ViewModelProvider.create(host.activity)[AgentViewModel::class]
    waitUntilLooperIdle(10_000) { vm.splashDone && !vm.loading }
    waitForIdle()
    return host
}

private fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000, substring: Boolean = false) =
    waitUntilLooperIdle(timeoutMs) { shows(text, substring) }

/** Waits for the on-screen test code of a one-time-code step and returns it. */
fun ComposeTestRule.testCode(): String {
    waitForText("Test code:", substring = true)
    return onNodeWithText("Test code:", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringAfter(": ")
}

/** Types [keys] into a KeypadField through the on-screen keypad, then closes it. */
fun ComposeTestRule.typeKeys(fieldLabel: String, keys: String) {
    onNodeWithTag("field:$fieldLabel").performClick()
    // A character with no key_ tag fails the lookup, so only keypad characters can be typed.
    keys.forEach { onNodeWithTag("key_$it").performClick() }
    onNodeWithTag("key_done").performClick()
}

/** From the welcome screen: opens the login form, fills it and submits it. */
fun ComposeTestRule.submitLogin(code: String, phone: String, pin: String) {
    onNodeWithText("Log in").performClick()
    // The field is replaced, not appended to, because it can already hold an agent code.
    onNodeWithText("Agent code").performTextReplacement(code)
    typeKeys("Phone number", phone)
    typeKeys("PIN", pin)
    // The first "Log in" opened the form; this one submits it.
    onNodeWithText("Log in").performClick()
}

/** From the welcome screen: trusts this device (no login code), logs in and waits for a dashboard. */
fun ComposeTestRule.logIn(code: String, phone: String, pin: String) {
    AgentBackend.trustDevice(code, runBlocking { Session(RuntimeEnvironment.getApplication()).deviceId() })
    submitLogin(code, phone, pin)
    // An outlet dashboard shows "Float balance"; a super agent's shows "Network float".
    waitUntilLooperIdle(10_000) { shows("Float balance") || shows("Network float") }
}
