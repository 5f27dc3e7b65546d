package com.galtatec.bridgepay.agent

import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.agent.i18n.APP_LANGUAGES
import com.galtatec.bridgepay.agent.i18n.t

private val THEMES = listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")

/** Settings: theme, biometric unlock, PIN, language and log out. */
@Composable
fun SettingsScreen(vm: AgentViewModel, onBack: () -> Unit, onChangePin: () -> Unit, onLanguage: () -> Unit) {
    val bio = BiometricManager.from(LocalContext.current)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    val tag = LocalConfiguration.current.locales[0].language
    val lang = APP_LANGUAGES.firstOrNull { it.tag == tag } ?: APP_LANGUAGES.first { it.tag == "en" }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(t("Settings")) },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back")) } },
        )
    }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t("Theme"), style = MaterialTheme.typography.titleSmall)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                THEMES.forEachIndexed { i, (mode, name) ->
                    SegmentedButton(
                        selected = vm.themeMode == mode,
                        onClick = { vm.selectTheme(mode) },
                        shape = SegmentedButtonDefaults.itemShape(i, THEMES.size),
                    ) { Text(t(name)) }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    SettingsCardContent(
                        onChangePin,
                        bio == BiometricManager.BIOMETRIC_SUCCESS,
                        vm,
                        bio == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
                    )
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    SettingsLanguageRow(onLanguage, lang)
                }
            }
            OutlinedButton({ vm.logout() }, Modifier.fillMaxWidth()) { Text(t("Log out")) }
        }
    }
}
