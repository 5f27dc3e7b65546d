package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

private val wide = Modifier.fillMaxWidth()

/** Full-width action button, off while the view model is busy. */
@Composable
internal fun OutletSubmit(label: String, vm: AgentViewModel, ready: Boolean, onClick: () -> Unit) {
    Button(onClick, wide, enabled = ready && !vm.busy) { Text(label) }
}

@Composable
fun DepositScreen(vm: AgentViewModel, nav: NavController) =
    CashScreen(vm, nav, t("Deposit"), withPin = false) { phone, amount, _ -> vm.deposit(phone, amount) { nav.popBackStack() } }

@Composable
fun WithdrawScreen(vm: AgentViewModel, nav: NavController) =
    CashScreen(vm, nav, t("Withdraw"), withPin = true) { phone, amount, pin -> vm.withdraw(phone, amount, pin) { nav.popBackStack() } }

/** Customer cash in or out; errors reach the snackbar, success the dashboard. */
@Composable
private fun CashScreen(
    vm: AgentViewModel, nav: NavController, title: String, withPin: Boolean,
    submit: (String, Double, String) -> Unit,
) {
    var phone by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    val amt = amount.toDoubleOrNull()
    AgentScreen(title, nav) {
        KeypadField(t("Customer phone"), phone, { phone = it }, KeypadKind.PHONE, wide)
        KeypadField(t("Amount"), amount, { amount = it }, KeypadKind.DECIMAL, wide)
        if (withPin) KeypadField(t("Customer PIN"), pin, { pin = it }, KeypadKind.PIN, wide)
        OutletSubmit(title, vm, phone.isNotBlank() && amt != null && amt > 0 && (!withPin || pin.isNotBlank())) {
            submit(phone, amt!!, pin)
        }
    }
}

@Composable
fun BuyFloatScreen(vm: AgentViewModel, nav: NavController) = FloatScreen(vm, nav, t("Buy float"), vm::buyFloat)

@Composable
fun SellFloatScreen(vm: AgentViewModel, nav: NavController) = FloatScreen(vm, nav, t("Sell float"), vm::sellFloat)

/** Float move with the agent's PIN; above the server's limit the same button repeats it with the code. */
@Composable
private fun FloatScreen(
    vm: AgentViewModel, nav: NavController, title: String,
    move: (Double, String, String?, () -> Unit) -> Unit,
) {
    var amount by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    DisposableEffect(Unit) { onDispose { vm.clearMoneyAuth() } }
    val amt = amount.toDoubleOrNull()
    AgentScreen(title, nav) {
        KeypadField(t("Amount"), amount, { amount = it }, KeypadKind.DECIMAL, wide)
        KeypadField(t("Your PIN"), pin, { pin = it }, KeypadKind.PIN, wide)
        MoneyOtpStep(vm, code) { code = it }
        OutletSubmit(title, vm, amt != null && amt > 0 && pin.isNotBlank() && (!vm.moneyOtpRequired || code.isNotBlank())) {
            move(amt!!, pin, code.ifBlank { null }) { nav.popBackStack() }
        }
    }
}

@Composable
fun RegisterCustomerScreen(vm: AgentViewModel, nav: NavController) {
    var phone by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var idNumber by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    AgentScreen(t("New customer"), nav) {
        KeypadField(t("Customer phone"), phone, { phone = it }, KeypadKind.PHONE, wide)
        OutlinedTextField(name, { name = it }, wide, label = { Text(t("Full name")) }, singleLine = true)
        KeypadField(t("ID number"), idNumber, { idNumber = it }, KeypadKind.NUMBER, wide)
        KeypadField(t("Customer PIN"), pin, { pin = it }, KeypadKind.PIN, wide)
        OutletSubmit(t("Register"), vm, listOf(phone, name, idNumber, pin).all { it.isNotBlank() }) {
            vm.registerCustomer(phone, name.trim(), idNumber, pin) { nav.popBackStack() }
        }
    }
}
