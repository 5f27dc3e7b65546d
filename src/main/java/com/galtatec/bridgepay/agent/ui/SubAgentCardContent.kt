/*
 * Draws the body of one sub-agent's card: a name and code header, two grey summary lines, an
 * optional low-float warning and a pair of action buttons. The card reads only from the SubAgent
 * it is given. Its buttons write into state objects the caller owns, so whatever screen holds
 * those states reacts to the selection.
 */
package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galtatec.bridgepay.agent.AgentViewModel
import com.galtatec.bridgepay.agent.AgentAmber
import com.galtatec.bridgepay.agent.data.SubAgent
import com.galtatec.bridgepay.agent.i18n.t

/**
 * The four MutableState parameters are only written here, from button clicks, never read, so the
 * caller decides how the picked id, mode, amount and PIN prompt are used.
 */
@Composable
internal fun ColumnScope.SubAgentCardContent(agent: SubAgent, picked: MutableState<Int?>, recallMode: MutableState<Boolean>, amount: MutableState<String>, askPin: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(agent.name, fontWeight = FontWeight.Bold)
            Text(agent.agentCode, fontSize = 12.sp, color = Color.Gray)
        }
        Spacer(Modifier.height(4.dp))
        // Placeholders are positional (%1$s, %2$s), so a translation returned by t may reorder
        // them and still get the right values.
        Text(
            t(
                "Float %1\$s • Allocated %2\$s",
                AgentViewModel.money(agent.floatBalance),
                AgentViewModel.money(agent.floatAllocated),
            ),
            fontSize = 12.sp,
            color = Color.Gray,
        )
        // todayVolume goes into t as it is, while commission and override owed go through
        // AgentViewModel.money first.
        Text(
            t(
                "Today vol %1\$s • Commission %2\$s • Override owed %3\$s",
                agent.todayVolume,
                AgentViewModel.money(agent.commissionEarned),
                AgentViewModel.money(agent.overrideOwed),
            ),
            fontSize = 12.sp,
            color = Color.Gray,
        )
        // The warning appears only when health is exactly "low_float"; any other value shows
        // nothing.
        if (agent.health == "low_float") {
            Text("⚠ Low float", fontSize = 12.sp, color = AgentAmber, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons select this agent and reset the form; the second one switches to recall mode
            TextButton({ picked.value = agent.id; recallMode.value = false; amount.value = ""; askPin.value = false }) { Text("↥") }
            TextButton({ picked.value = agent.id; recallMode.value = true; amount.value = ""; askPin.value = false }) { Text("↧") }
        }
    }
}
