/*
 * Draws one full-width settings row with a language icon, a translated title and a subtitle naming
 * the current language, leaving any reaction to a click to the caller's onLanguage callback.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatec.bridgepay.agent.i18n.AppLanguage
import com.galtatec.bridgepay.agent.i18n.t

/**
 * Language row of the settings card: shows the current language and
 * invokes [onLanguage] when clicked.
 */
@Composable
internal fun ColumnScope.SettingsLanguageRow(
    onLanguage: () -> Unit,
    curLang: AppLanguage
) {
    // Clickable comes before padding, so the 8 dp vertical padding is part of the tap target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onLanguage).padding(vertical = 8.dp)
    ) {
        // A null content description marks the icon as decorative beside the text label.
        Icon(
            Icons.Filled.Language, null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.width(14.dp))
        // Weight 1f resolves against the enclosing Row, giving this column the width left after
        // the 22 dp icon and 14 dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(t("Language"), fontWeight = FontWeight.SemiBold)
            // The subtitle reads "native · english" from the language's two names, in smaller
            // muted text.
            Text(
                curLang.native + " · " + curLang.english,
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
        }
    }
}
