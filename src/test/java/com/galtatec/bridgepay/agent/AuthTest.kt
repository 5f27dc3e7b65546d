package com.galtatec.bridgepay.agent

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.galtatec.bridgepay.agent.data.Session
import com.galtatec.bridgepay.agent.testing.ActivityHost
import com.galtatec.bridgepay.agent.testing.RobolectricComposeRule
import com.galtatec.bridgepay.agent.testing.launchApp
import com.galtatec.bridgepay.agent.testing.logIn
import com.galtatec.bridgepay.agent.testing.submitLogin
import com.galtatec.bridgepay.agent.testing.testCode
import com.galtatec.bridgepay.agent.testing.typeKeys
import com.galtatec.bridgepay.agent.testing.waitForText
import com.galtatec.bridgepay.agent.testing.waitUntilLooperIdle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val compose = RobolectricComposeRule()

    private fun vm(host: ActivityHost<MainActivity>) = ViewModelProvider.create(host.activity)[AgentViewModel::class]

    private fun fillLogin(pin: String) = compose.submitLogin("AG1001", "0712000001", pin)

    @Test fun newDeviceLogsInThroughOtpStep() {
        compose.launchApp()
        fillLogin("1234")
        compose.waitForText("Verify this device")
        compose.typeKeys("Verification code", compose.testCode())
        compose.onNodeWithText("Verify").performClick()
        compose.waitForText("Float balance")
    }

    @Test fun wrongPinIsShownAsError() {
        compose.launchApp()
        fillLogin("9999")
        compose.waitForText("Wrong agent code, phone number or PIN.")
    }

    @Test fun pinKeypadTakesFourDigitsAndDeletes() {
        compose.launchApp()
        compose.onNodeWithText("Log in").performClick()
        compose.typeKeys("PIN", "12345")
        compose.onNodeWithText("••••").assertExists()
        compose.onNodeWithTag("field:PIN").performClick()
        compose.onNodeWithTag("key_del").performClick()
        compose.onNodeWithText("•••").assertExists()
    }

    @Test fun sessionAndThemeKeptAfterRestart() {
        val host = compose.launchApp()
        compose.logIn("AG1001", "0712000001", "1234")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.waitUntilLooperIdle { runBlocking { Session(host.activity).themeMode() } == "dark" } // saved
        host.restart()
        compose.waitForText("Float balance") // resumed without a login
        assertEquals(ThemeMode.DARK, vm(host).themeMode)
    }

    @Test fun languageSwitchTranslatesSettings() {
        val host = compose.launchApp()
        compose.logIn("AG1001", "0712000001", "1234")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(isToggleable()).performClick() // biometric unlock on: a locale change doesn't lock
        compose.onNodeWithText("Language").performClick()
        compose.onNodeWithText("Français").performClick()
        host.applyAppLocales()
        compose.waitForText("Langue")
        compose.waitForText("Modifier le code PIN")
        assertFalse(vm(host).locked)
    }

    @Test fun lockWhenLeavingThenUnlock() {
        val host = compose.launchApp()
        compose.logIn("AG1001", "0712000001", "1234")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(isToggleable()).performClick()
        host.controller.pause().stop()
        host.controller.start().resume()
        compose.waitForText("App locked")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntilLooperIdle { !vm(host).locked }
        compose.onNodeWithText("App locked").assertDoesNotExist()
        compose.onNodeWithTag("key_done").assertDoesNotExist() // the PIN typed at login doesn't reopen
    }
}
