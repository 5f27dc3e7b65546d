/*
 * Draws the body of a settings card inside a caller's Column: a biometric-unlock row, a divider,
 * and a tappable change-PIN row. The caller supplies canBio and needsEnrol, which pick the icon
 * colour, the hint text and whether the switch responds. The switch reads and writes the view
 * model only through biometricEnabled and setBiometric. The PIN row just hands taps back through
 * onChangePin.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatec.bridgepay.agent.i18n.t

@Composable
internal fun ColumnScope.SettingsCardContent(
    onChangePin: () -> Unit,
    canBio: Boolean,
    vm: AgentViewModel,
    needsEnrol: Boolean,
) {
    // Biometric unlock; the switch is only enabled when biometrics are available.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tint is primary only when canBio is true and muted otherwise, matching the disabled
        // switch.
        Icon(
            Icons.Outlined.Fingerprint,
            null,
            Modifier.size(22.dp),
            tint = if (canBio) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text take the leftover width, so the switch sits at the row's end.
        Column(Modifier.weight(1f)) {
            Text(t("Unlock with biometrics"), fontWeight = FontWeight.SemiBold)
            // canBio is checked first, so needsEnrol matters only when biometrics are unusable;
            // canBio=false with needsEnrol=true gives the enrol hint, and both false give the
            // unsupported text.
            val s = when {
                canBio -> "Use Face / Fingerprint to open the app"
                needsEnrol -> "Add a fingerprint or face in phone settings first"
                else -> "Not supported on this device"
            }
            Text(t(s), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The switch keeps no state of its own; it shows whatever vm.biometricEnabled holds at
        // recomposition.
        Switch(checked = vm.biometricEnabled, onCheckedChange = { vm.setBiometric(it) }, enabled = canBio)
    }
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    // clickable comes before padding, so the tap area includes the vertical padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onChangePin).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Text(t("Change PIN"), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}
