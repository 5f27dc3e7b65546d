package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentAmber
import com.galtatec.bridgepay.agent.AgentGreen
import com.galtatec.bridgepay.agent.AgentMint
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

/** The outlet agent's home: float card, notices and the quick actions. */
@Composable
fun DashboardScreen(vm: AgentViewModel, nav: NavController) {
    LaunchedEffect(Unit) { vm.syncLive() }
    val d = vm.dash
    val actions = listOf(
        QA(t("Deposit"), Icons.Outlined.Download, "deposit", AgentGreen),
        QA(t("Withdraw"), Icons.Outlined.Upload, "withdraw", AgentMint),
        QA(t("Buy float"), Icons.Outlined.AddCard, "buyfloat", AgentAmber),
        QA(t("Sell float"), Icons.Outlined.Sell, "sellfloat", AgentAmber),
        QA(t("New customer"), Icons.Outlined.PersonAdd, "register_customer", AgentGreen),
        QA(t("Statement"), Icons.Outlined.Description, "statement", AgentMint),
        QA(t("Commissions"), Icons.Outlined.Paid, "commissions", AgentAmber),
        QA(t("Operators"), Icons.Outlined.Group, "operators", AgentGreen),
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DashboardTop(vm, nav, t("Float balance"), d?.let { AgentViewModel.money(it.floatBalance, it.currency) }) {
            if (d != null) {
                val m = { v: Double -> AgentViewModel.money(v, d.currency) }
                Text(t("Commission today %1\$s • Total %2\$s", m(d.todayCommission), m(d.totalCommission)))
                Text(t("Today: %1\$d deposits • %2\$d withdrawals", d.todayDeposits, d.todayWithdrawals))
                Text(t("%1\$s • Agent %2\$s", d.operator, d.agentCode), color = Color.White.copy(alpha = 0.8f))
            }
        }
        if (d?.requiresKyc == true) Notice(t("Your account is awaiting verification. Money actions are paused."), AgentAmber)
        vm.lastResult?.let { Notice(it, AgentMint) }
        // Four tiles a row.
        actions.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { a ->
                    Card({ nav.navigate(a.route) }, Modifier.weight(1f)) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Box(Modifier.size(40.dp).background(a.accent.copy(alpha = 0.15f), CircleShape), Alignment.Center) {
                                Icon(a.icon, null, tint = a.accent)
                            }
                            Text(a.label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}

/** A dashboard's top: the agent's name with the settings button, then the green card of figures. */
@Composable
internal fun DashboardTop(vm: AgentViewModel, nav: NavController, label: String, amount: String?, details: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(vm.agentName, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        IconButton({ nav.navigate("settings") }) { Icon(Icons.Outlined.Settings, t("Settings")) }
    }
    Card(colors = CardDefaults.cardColors(containerColor = AgentGreen, contentColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label)
            Text(amount ?: "—", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            details()
        }
    }
}

@Composable
private fun Notice(text: String, accent: Color) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.15f))) {
        Text(text, Modifier.padding(14.dp))
    }
}
