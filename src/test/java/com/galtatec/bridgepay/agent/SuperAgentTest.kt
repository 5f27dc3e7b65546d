/*
 * Covers the super agent SA2001 through the UI: network dashboard totals, disbursing to and
 * recalling from a sub-agent, buying bulk float, listing overrides and submitting a recruit
 * application. Each test starts from launchApp's reset, so expected figures come from the seed:
 * three sub-agents holding 50,000, 40,000 and 1,500 float, and own float 500,000. Disburse and
 * recall share move(), which picks a sub-agent card, enters amount and PIN, and confirms in a
 * dialog.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galtatec.bridgepay.agent.testing.RobolectricComposeRule
import com.galtatec.bridgepay.agent.testing.launchApp
import com.galtatec.bridgepay.agent.testing.logIn
import com.galtatec.bridgepay.agent.testing.testCode
import com.galtatec.bridgepay.agent.testing.typeKeys
import com.galtatec.bridgepay.agent.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The super agent's network dashboard and its screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SuperAgentTest {
    @get:Rule val compose = RobolectricComposeRule()

    private fun open(action: String) {
        compose.launchApp()
        compose.logIn("SA2001", "0722000001", "4321")
        compose.onNodeWithText(action).performClick()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // Picks Chui Shop (second card) with ↥ or ↧, then amount and PIN.
    private fun move(button: String, amount: String) {
        // The backend lists sub-agents in seed order (AG1001, AG1002, AG1003), so index 1 is
        // AG1002.
        compose.onAllNodesWithText(button)[1].performScrollTo().performClick()
        compose.typeKeys("Amount", amount)
        click("Continue")
        compose.typeKeys("PIN", "4321")
        compose.onNodeWithText("Confirm").performClick() // in the dialog, outside the scroll
    }

    @Test fun networkDashboard() {
        compose.launchApp()
        compose.logIn("SA2001", "0722000001", "4321")
        // 50,000 + 40,000 + 1,500 = 91,500. AG1009 has no parent and is not counted.
        compose.waitForText("KES 91,500.00") // the three sub-agents' float
        compose.waitForText("Own float KES 500,000.00")
        compose.waitForText("Sub-agents 3")
    }

    @Test fun disburseAboveTheLimitThenRecall() {
        open("Sub-agents")
        compose.waitForText("Chui Shop")
        move("↥", "12000") // above OTP_ABOVE: the step-up code comes first
        compose.typeKeys("Verification code", compose.testCode())
        compose.onNodeWithText("Confirm").performClick()
        // AG1002's float goes from 40,000 to 52,000 and its allocation from 0 to 12,000. The
        // recall of 2,000 is below the limit, needs no code, and lowers both by 2,000.
        compose.waitForText("Float KES 52,000.00 • Allocated KES 12,000.00")
        move("↧", "2000")
        compose.waitForText("Float KES 50,000.00 • Allocated KES 10,000.00")
    }

    @Test fun bulkPurchase() {
        open("Buy bulk float")
        compose.typeKeys("Amount", "25000")
        // The backend asks no PIN or code for a bulk purchase, so only the amount is entered;
        // 500,000 + 25,000 = 525,000.
        click("Buy")
        compose.waitForText("Own float KES 525,000.00")
    }

    @Test fun overridesFromSubAgentDeposits() {
        open("Overrides") // the backend's seed has AG1001 (a sub-agent) deposit 2,000: 10% of its commission
        compose.waitForText("deposit from AG1001")
        // Commission is 2,000 × 0.005 = 10.00, and the override is 10% of that, 1.00. The seeded
        // withdrawal adds a second override row of 1.50.
        compose.waitForText("KES 1.00")
    }

    @Test fun recruitJoinsApplications() {
        open("Recruit")
        // Applications are empty after reset and their numbering restarts, so the first reference
        // is APP-0001.
        compose.waitForText("Nothing here yet.")
        listOf("Business name" to "Mama Mboga Shop", "Applicant name" to "Zawadi Achieng",
            "Registration number" to "BN-2231", "Tax PIN" to "A00123").forEach { (l, v) ->
            compose.onNodeWithText(l).performScrollTo().performTextInput(v)
        }
        compose.typeKeys("Applicant phone", "0722555001")
        compose.typeKeys("ID number", "30112233")
        // The starter float is only checked against own float (500,000); it is not taken from it.
        compose.typeKeys("Starter float", "5000")
        click("Submit for review")
        compose.waitForText("APP-0001 • 0722555001")
    }
}
