package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

private fun AgentViewModel.cur() = superDash?.currency ?: "KES"

@Composable
fun SubAgentsScreen(vm: AgentViewModel, nav: NavController) {
    val picked = remember { mutableStateOf<Int?>(null) }
    val recallMode = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val askPin = remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadSubAgents() }
    val agent = vm.subAgents.find { it.id == picked.value }
    val value = amount.value.toDoubleOrNull()?.takeIf { it > 0 }
    Box(Modifier.fillMaxSize()) {
        AgentScreen(t("Sub-agents"), nav) {
            LoadState(vm.subAgentsState, vm.subAgents.isEmpty(), vm::loadSubAgents) {
                vm.subAgents.forEach { a ->
                    Card(Modifier.fillMaxWidth()) { SubAgentCardContent(a, picked, recallMode, amount, askPin) }
                }
            }
            if (agent != null) {
                Text(
                    t(if (recallMode.value) "Recall from %1\$s" else "Disburse to %1\$s", agent.name),
                    fontWeight = FontWeight.Bold,
                )
                KeypadField(t("Amount"), amount.value, { amount.value = it }, KeypadKind.DECIMAL, Modifier.fillMaxWidth())
                Button({ pin = ""; code = ""; askPin.value = true }, Modifier.fillMaxWidth(), enabled = value != null) {
                    Text(t("Continue"))
                }
            }
        }
        if (askPin.value && agent != null && value != null) {
            val close = { askPin.value = false; vm.clearMoneyAuth() }
            AgentKeypadDialog(
                onDismissRequest = close,
                confirmButton = {
                    TextButton({
                        val done = { askPin.value = false; picked.value = null }
                        val otp = code.ifBlank { null }
                        if (recallMode.value) vm.recall(agent.id, value, pin, otp, done)
                        else vm.disburse(agent.id, value, pin, otp, done)
                    }, enabled = pin.isNotEmpty() && !vm.busy) { Text(t("Confirm")) }
                },
                dismissButton = { TextButton(close) { Text(t("Cancel")) } },
                title = { Text(t("Enter your PIN")) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        KeypadField(t("PIN"), pin, { pin = it }, KeypadKind.PIN, Modifier.fillMaxWidth())
                        MoneyOtpStep(vm, code) { code = it }
                    }
                },
            )
        }
    }
}

@Composable
fun OverridesScreen(vm: AgentViewModel, nav: NavController) {
    LaunchedEffect(Unit) { vm.loadOverrides() }
    AgentScreen(t("Overrides"), nav) {
        LoadState(vm.overridesState, vm.overrides.isEmpty(), vm::loadOverrides) {
            vm.overrides.forEach {
                Line(
                    t("%1\$s from %2\$s", it.kind, it.fromAgent),
                    t("Base %1\$s • %2\$s", AgentViewModel.money(it.base, vm.cur()), it.date),
                    AgentViewModel.money(it.amount, vm.cur()),
                )
            }
        }
    }
}

@Composable
fun BuyBulkScreen(vm: AgentViewModel, nav: NavController) {
    var amount by remember { mutableStateOf("") }
    val value = amount.toDoubleOrNull()?.takeIf { it > 0 }
    AgentScreen(t("Buy bulk float"), nav) {
        vm.superDash?.let { Text(t("Own float %1\$s", AgentViewModel.money(it.ownFloat, it.currency))) }
        KeypadField(t("Amount"), amount, { amount = it }, KeypadKind.DECIMAL, Modifier.fillMaxWidth())
        Button({ vm.buyBulk(value!!) { nav.popBackStack() } }, Modifier.fillMaxWidth(), enabled = value != null && !vm.busy) {
            Text(t("Buy"))
        }
    }
}

@Composable
fun RecruitScreen(vm: AgentViewModel, nav: NavController) {
    // Business name, applicant name, registration number, tax PIN, phone, ID number, starter float.
    val f = remember { List(7) { mutableStateOf("") } }
    LaunchedEffect(Unit) { vm.loadApplications() }
    AgentScreen(t("Recruit"), nav) {
        listOf("Business name", "Applicant name", "Registration number", "Tax PIN").forEachIndexed { i, l ->
            OutlinedTextField(f[i].value, { f[i].value = it }, Modifier.fillMaxWidth(), label = { Text(t(l)) }, singleLine = true)
        }
        KeypadField(t("Applicant phone"), f[4].value, { f[4].value = it }, KeypadKind.PHONE, Modifier.fillMaxWidth())
        KeypadField(t("ID number"), f[5].value, { f[5].value = it }, KeypadKind.NUMBER, Modifier.fillMaxWidth())
        KeypadField(t("Starter float"), f[6].value, { f[6].value = it }, KeypadKind.DECIMAL, Modifier.fillMaxWidth())
        Button(
            {
                vm.recruit(f[0].value.trim(), f[1].value.trim(), f[4].value, f[2].value.trim(), f[3].value.trim(),
                    f[5].value, f[6].value.toDoubleOrNull() ?: 0.0) { f.forEach { it.value = "" } }
            },
            Modifier.fillMaxWidth(),
            enabled = f.take(6).all { it.value.isNotBlank() } && !vm.busy,
        ) { Text(t("Submit for review")) }
        Text(t("Applications"), style = MaterialTheme.typography.titleMedium)
        LoadState(vm.applicationsState, vm.applications.isEmpty(), vm::loadApplications) {
            vm.applications.forEach { Line(it.businessName, "${it.reference} • ${it.msisdn}", it.state) }
        }
    }
}
