package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

/** A pushed screen: title bar with back, then a scrolling column. */
@Composable
internal fun AgentScreen(title: String, nav: NavController, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back")) }
            },
        )
    }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A list's load state: spinner, error with retry, empty note, or the rows. */
@Composable
internal fun LoadState(state: AgentViewModel.Load, empty: Boolean, onRetry: () -> Unit, rows: @Composable () -> Unit) {
    when {
        state == AgentViewModel.Load.LOADING -> CircularProgressIndicator()
        state == AgentViewModel.Load.ERROR -> {
            Text(t("Could not load."), color = MaterialTheme.colorScheme.error)
            OutlinedButton(onRetry) { Text(t("Retry")) }
        }
        empty -> Text(t("Nothing here yet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> rows()
    }
}

/** The step-up code of a money move (when the server asks for it) and the move's error. */
@Composable
internal fun MoneyOtpStep(vm: AgentViewModel, code: String, onCode: (String) -> Unit) {
    if (vm.moneyOtpRequired) {
        Text(vm.moneyOtpHint)
        vm.moneyOtpDevCode?.let { Text(t("Test code: %1\$s", it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        KeypadField(t("Verification code"), code, onCode, KeypadKind.NUMBER)
    }
    vm.moneyError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
