/*
 * Drives the outlet agent's dashboard actions end to end through the Compose UI. Each test starts
 * from launchApp, which resets the backend to its seed, so every expected figure follows from
 * seeded numbers. Most tests log in as AG1001 (float 50,000, a sub-agent of SA2001) on a trusted
 * device and open one dashboard tile with open(). typeKeys enters digits through the on-screen
 * keypad, while free text goes through performTextInput. Checks wait for text instead of asserting
 * once, because screens change only after the backend replies.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** The outlet agent's money moves and lists, from the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OutletTest {
    @get:Rule val compose = RobolectricComposeRule()

    /** Logs in as the seeded outlet agent and opens a dashboard action. */
    private fun open(action: String) {
        compose.launchApp()
        // logIn trusts this device first, so the login goes straight to a dashboard without a code
        // step; 1234 is AG1001's seeded PIN.
        compose.logIn("AG1001", "0712000001", "1234")
        compose.onNodeWithText(action).performClick()
    }

    /**
     * onNode fails unless exactly one node matches, so requiring a click action leaves out any
     * non-clickable text that carries the same label.
     */
    private fun submit(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * The customer 0733000001 is seeded with PIN 1111 and balance 20,000, so the pin argument
     * alone decides whether the withdrawal is accepted.
     */
    private fun withdraw(pin: String, amount: String) {
        open("Withdraw")
        compose.typeKeys("Customer phone", "0733000001")
        compose.typeKeys("Amount", amount)
        compose.typeKeys("Customer PIN", pin)
        submit("Withdraw")
    }

    @Test fun depositMovesFloatAndShowsCommission() {
        open("Deposit")
        compose.typeKeys("Customer phone", "0733000001")
        compose.typeKeys("Amount", "1000")
        submit("Deposit")
        // Deposits earn 0.5%: 1,000 × 0.005 = 5.00 commission, and the agent's float falls from
        // 50,000 to 49,000.
        compose.waitForText("Deposited. Commission KES 5.00")
        compose.waitForText("KES 49,000.00")
    }

    @Test fun withdrawalWithWrongCustomerPinIsRefused() {
        // 9999 is not the customer's PIN; the backend checks account state, customer and amount
        // first, so this refusal is the reply that comes back.
        withdraw("9999", "500")
        compose.waitForText("The customer's PIN is wrong.")
    }

    @Test fun floatPurchaseAboveLimitNeedsTheCode() {
        open("Buy float")
        // 15,000 is above OTP_ABOVE (10,000), so the first submit only returns a challenge and the
        // second carries its code; the float then rises from 50,000 to 65,000.
        compose.typeKeys("Amount", "15000")
        compose.typeKeys("Your PIN", "1234")
        submit("Buy float")
        compose.typeKeys("Verification code", compose.testCode())
        submit("Buy float")
        compose.waitForText("KES 65,000.00")
    }

    @Test fun customerIsRegistered() {
        open("New customer")
        // 0733000099 is not a seeded customer, so it is not refused as a duplicate; the backend
        // also insists on a 4-digit PIN.
        compose.typeKeys("Customer phone", "0733000099")
        compose.onNodeWithText("Full name").performTextInput("Jane Doe")
        compose.typeKeys("ID number", "12345678")
        compose.typeKeys("Customer PIN", "4321")
        submit("Register")
        compose.waitForText("Customer Jane Doe registered.")
    }

    @Test fun statementAndCommissionsListTheMove() {
        // PIN 1111 is right, and withdrawals earn 1%: 2,500 × 0.01 = 25.00. The backend books the
        // statement row with direction in.
        withdraw("1111", "2500")
        compose.waitForText("Paid out. Commission KES 25.00")
        compose.onNodeWithText("Statement").performClick()
        compose.waitForText("+KES 2,500.00")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Commissions").performClick()
        compose.waitForText("KES 25.00")
    }

    @Test fun operatorIsAdded() {
        open("Operators")
        // The seed gives AG1001 two operators, an owner and a teller. Waiting for the teller's
        // name makes sure the list has loaded before the form is filled.
        compose.waitForText("Brian Otieno")
        compose.onNodeWithText("Operator name").performTextInput("Carol Achieng")
        compose.typeKeys("Operator phone", "0712000003")
        compose.typeKeys("Operator PIN", "5678")
        submit("Add")
        // The backend adds every new operator with role teller, numbered after the existing ones.
        compose.waitForText("0712000003 • Teller")
    }

    @Test fun inactiveAccountMoneyMoveShowsNotice() {
        compose.launchApp()
        // AG1009 is seeded in state kyc_pending. Login only refuses pending or rejected accounts,
        // so it gets through, and its dashboard reply sets requires_kyc.
        compose.logIn("AG1009", "0712000009", "1234")
        compose.waitForText("Your account is awaiting verification. Money actions are paused.")
        compose.onNodeWithText("Sell float").performClick()
        compose.typeKeys("Amount", "500")
        compose.typeKeys("Your PIN", "1234")
        submit("Sell float")
        // The PIN and amount checks pass, then the account-state check refuses the move; this
        // happens before any code step.
        compose.waitForText("Your account is still awaiting KYC approval.")
    }
}
