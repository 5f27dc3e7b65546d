package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

/** The pending application: its code, review state and note, and what to do next. */
@Composable
fun ApplicationStatusScreen(vm: AgentViewModel) {
    LaunchedEffect(Unit) { vm.checkStatus() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(t("Your application"), style = MaterialTheme.typography.headlineSmall)
        if (vm.pendingCode.isNotBlank()) Text(t("Agent code %1\$s", vm.pendingCode))
        val state = when (vm.statusState) {
            "approved" -> t("Approved")
            "rejected" -> t("Not approved")
            else -> t("Under review")
        }
        Text(state, style = MaterialTheme.typography.titleMedium)
        if (vm.statusNote.isNotBlank()) Text(vm.statusNote)
        vm.statusError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (vm.statusChecking) CircularProgressIndicator()
        OutlinedButton({ vm.checkStatus() }, enabled = !vm.statusChecking) { Text(t("Check again")) }
        if (vm.statusState == "approved") Button({ vm.signInFromStatus() }) { Text(t("Sign in")) }
        if (vm.statusState == "rejected") Button({ vm.reapply() }) { Text(t("Apply again")) }
        TextButton({ vm.startOver() }) { Text(t("Start over")) }
    }
}
