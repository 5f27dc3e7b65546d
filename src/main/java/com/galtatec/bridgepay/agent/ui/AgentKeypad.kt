package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.agent.i18n.t

/** The app's one keypad controller (MainActivity provides it). */
val LocalAgentKeypad: ProvidableCompositionLocal<AgentKeypadController> = staticCompositionLocalOf { AgentKeypadController() }

/** An outlined-looking field typed through the in-house keypad; tapping it opens the keypad for it. */
@Composable
fun KeypadField(label: String, value: String, onChange: (String) -> Unit, kind: KeypadKind, modifier: Modifier = Modifier) {
    val keypad = LocalAgentKeypad.current
    val id = remember { Any() }
    val spec = rememberUpdatedState(AgentKeypadSpec(label, kind, kind == KeypadKind.PIN, value, onChange))
    // A field that leaves the screen stops taking keys.
    DisposableEffect(keypad) { onDispose { if (keypad.activeId == id) keypad.close() } }
    val focused = keypad.activeId == id
    val c = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Column(
        modifier.testTag("field:$label").fillMaxWidth()
            .border(if (focused) 2.dp else 1.dp, c, RoundedCornerShape(4.dp))
            .clickable { keypad.open(id, spec) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, color = c, style = MaterialTheme.typography.bodySmall)
        Text(if (kind == KeypadKind.PIN) "•".repeat(value.length) else value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The keypad sheet for the active field: its label, the keys of its kind, backspace and Done. */
@Composable
fun AgentKeypadSheet(controller: AgentKeypadController) {
    val spec = controller.spec ?: return
    val extra = when (spec.kind) {
        KeypadKind.DECIMAL -> "."
        KeypadKind.PHONE -> "+"
        else -> null
    }
    fun type(k: String) {
        val s = controller.spec ?: return
        val v = s.value
        when {
            k == "del" -> s.onChange(v.dropLast(1))
            k == "." && "." in v -> Unit
            s.isPin && v.length >= 4 -> Unit
            else -> s.onChange(v + k)
        }
    }
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", extra, "0", "del")
    Surface(
        Modifier.fillMaxWidth().onSizeChanged { controller.heightPx = it.height },
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(spec.label, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelLarge)
            keys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { k ->
                        val m = Modifier.weight(1f)
                        when (k) {
                            null -> Spacer(m)
                            "del" -> FilledTonalButton({ type(k) }, m.testTag("key_del")) {
                                Icon(Icons.AutoMirrored.Filled.Backspace, t("Delete"))
                            }
                            else -> FilledTonalButton({ type(k) }, m.testTag("key_$k")) { Text(k) }
                        }
                    }
                }
            }
            Button({ controller.close() }, Modifier.fillMaxWidth().testTag("key_done")) { Text(t("Done")) }
        }
    }
}

/** A dialog drawn in place (scrim + card), so the keypad sheet below the content stays usable. */
@Composable
fun AgentKeypadDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = null, indication = null, onClick = onDismissRequest),
        )
        Card(Modifier.padding(24.dp)) { AgentKeypadDialogContent(title, text, dismissButton, confirmButton)() }
    }
}
