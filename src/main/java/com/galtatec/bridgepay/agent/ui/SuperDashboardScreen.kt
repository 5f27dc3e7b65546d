package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddShoppingCart
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentAmber
import com.galtatec.bridgepay.agent.AgentGreen
import com.galtatec.bridgepay.agent.AgentMint
import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.i18n.t

private val superActions = listOf(
    QA("Sub-agents", Icons.Outlined.Groups, "subagents", AgentGreen),
    QA("Overrides", Icons.Outlined.Percent, "overrides", AgentMint),
    QA("Buy bulk float", Icons.Outlined.AddShoppingCart, "buybulk", AgentAmber),
    QA("Recruit", Icons.Outlined.PersonAdd, "recruit", AgentGreen),
)

/** The super agent's home: network figures and the network's actions. */
@Composable
fun SuperDashboardScreen(vm: AgentViewModel, nav: NavController) {
    LaunchedEffect(Unit) { vm.loadSuper() }
    val d = vm.superDash
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DashboardTop(vm, nav, t("Network float"), d?.let { AgentViewModel.money(it.networkFloat, it.currency) }) {
            if (d != null) {
                val m = { v: Double -> AgentViewModel.money(v, d.currency) }
                Text(t("Own float %1\$s", m(d.ownFloat)))
                Text(t("Float disbursed %1\$s", m(d.floatDisbursed)))
                Text(t("Sub-agents %1\$d", d.subAgentCount))
                Text(t("Override earned %1\$s", m(d.overrideEarned)))
            }
        }
        vm.lastResult?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        superActions.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { a ->
                    Card({ nav.navigate(a.route) }, Modifier.weight(1f)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(a.icon, null, tint = a.accent)
                            Text(t(a.label), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
