/*
 * Walks the self-service signup through the UI: phone and one-time code, personal details, date of
 * birth, four document photos, then submission, status checks and a first login once approved.
 * Photos come from the TakePicture contract, which writes a 1600x1200 JPEG unless a test sets
 * nextShot. Its result is delivered later on the main looper, so steps wait for thumbnails or
 * messages instead of asserting at once. Approval is done directly on the backend object through
 * review(). The backend checks each photo's size, which lets a test provoke a rejected document.
 * dobFault is also tested on its own, without the UI.
 */
package com.galtatec.bridgepay.agent

import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galtatec.bridgepay.agent.backend.AgentBackend
import com.galtatec.bridgepay.agent.data.Session
import com.galtatec.bridgepay.agent.testing.RobolectricComposeRule
import com.galtatec.bridgepay.agent.testing.launchApp
import com.galtatec.bridgepay.agent.testing.submitLogin
import com.galtatec.bridgepay.agent.testing.testCode
import com.galtatec.bridgepay.agent.testing.typeKeys
import com.galtatec.bridgepay.agent.testing.waitForText
import com.galtatec.bridgepay.agent.testing.waitUntilLooperIdle
import com.galtatec.bridgepay.agent.ui.DobFault
import com.galtatec.bridgepay.agent.ui.dobFault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    @get:Rule val compose = RobolectricComposeRule()
    /**
     * Not a seeded number, so register/start accepts it; each test begins from a reset backend.
     */
    private val phone = "0712555001"

    /**
     * Scrolls the node into view first, for buttons below the visible part of a step.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Counts matches instead of asserting, so it can serve as a wait condition that expects text
     * to vanish.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** From the welcome screen through phone and code to the details step. */
    private fun toDetails() {
        compose.launchApp()
        compose.onNodeWithText("Sign up").performClick()
        compose.typeKeys("Phone number", phone)
        compose.onNodeWithText("Business name").performTextInput("Juma Shop")
        click("Send code")
        // testCode reads the code from the on-screen test line; it matches the code register/start
        // stored for this phone.
        compose.typeKeys("Verification code", compose.testCode())
        click("Continue")
        compose.onNodeWithText("Full name").performTextInput("Juma Hassan")
        compose.typeKeys("ID number", "23456789")
        compose.typeKeys("New PIN", "2468")
    }

    /** Details with a valid date of birth, then all four photos, waiting for their thumbnails. */
    private fun withDocuments() {
        toDetails()
        // 1990-02-28 is a valid date in the past, so Continue is enabled.
        compose.onNodeWithText("Date of birth (YYYY-MM-DD)").performTextInput("1990-02-28")
        click("Continue")
        listOf("ID front", "ID back", "Selfie", "Business permit").forEachIndexed { i, doc ->
            compose.onAllNodesWithText("Take photo")[i].performScrollTo().performClick()
            // Needed because the camera result is posted to the main looper after the click; each
            // thumbnail is found by the document's name as its content description.
            compose.waitUntilLooperIdle { compose.onAllNodesWithContentDescription(doc).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun signupEndsPendingThenSignsInOnceApproved() {
        withDocuments()
        click("Submit application")
        compose.waitForText("Under review")
        // The new id is the highest existing id plus one (5 + 1 = 6), giving agent code AG1010.
        // The test reads the code from the screen instead of hard-coding it.
        val agentCode = compose.onNodeWithText("Agent code", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter("Agent code ")
        click("Start over") // a pending applicant who logs in is shown the status again
        // Login of a pending account fails with application_pending before any device check.
        compose.submitLogin(agentCode, phone, "2468")
        compose.waitForText("Under review")
        compose.waitForText("Agent code $agentCode")
        // review() sets the account active with this note, and register/status then reports it as
        // approved.
        AgentBackend.review(phone, true, "Welcome aboard")
        click("Check again")
        compose.waitForText("Approved")
        compose.waitForText("Welcome aboard")
        click("Sign in")
        compose.waitForText(agentCode) // the login's agent code, pre-filled
        // Trusting the device makes the next login return a session at once instead of a code
        // challenge.
        AgentBackend.trustDevice(agentCode, runBlocking { Session(RuntimeEnvironment.getApplication()).deviceId() })
        compose.typeKeys("Phone number", phone)
        compose.typeKeys("PIN", "2468")
        click("Log in")
        compose.waitForText("Float balance")
    }

    @Test fun futureDateOfBirthRefused() {
        toDetails()
        compose.onNodeWithText("Date of birth (YYYY-MM-DD)").performTextInput("2999-01-01")
        // The fault is shown while the date is typed, without pressing Continue.
        compose.waitForText("The date of birth can't be in the future.")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
    }

    @Test fun rejectedDocumentMarkedUntilRetaken() {
        TakePicture.nextShot = 40 to 30 // the ID front comes out too small for the server
        withDocuments()
        click("Submit application")
        val rejected = "The ID front photo is unreadable or too small — please retake it."
        // Only the first shot is 40x30, because the contract resets nextShot after each shot. The
        // backend checks documents in order, ID front first, and refuses a photo with either side
        // under 200 pixels.
        compose.waitForText(rejected)
        TakePicture.nextShot = null // a cancelled retake changes nothing
        click("Retake")
        // Lets the cancelled result arrive before the second Retake. The contract resets nextShot
        // to full size after a cancelled shot too, so the second Retake gives a 1600x1200 photo.
        compose.waitForIdle()
        click("Retake")
        // Both the Retake button and the message must be gone; has() is false once no node
        // matches.
        compose.waitUntilLooperIdle { !has("Retake") && !has(rejected) }
    }

    @Test fun dobFaults() {
        // dobFault is called directly. 2023-02-29 is a DAY fault but 2024-02-29 passes, so leap
        // years are taken into account.
        assertEquals(DobFault.FORMAT, dobFault("17/05/1990"))
        assertEquals(DobFault.MONTH, dobFault("1990-13-01"))
        assertEquals(DobFault.DAY, dobFault("2023-02-29"))
        assertEquals(null, dobFault("2024-02-29"))
        assertEquals(DobFault.YEAR, dobFault("1899-12-31"))
        assertEquals(DobFault.FUTURE, dobFault("2999-01-01"))
    }
}
