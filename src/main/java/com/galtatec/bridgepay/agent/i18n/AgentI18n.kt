/*
 * Resolves English UI strings into the user's chosen language and provides the Compose screen
 * where that language is picked. Lookups go through AGENT_I18N, keyed first by language tag and
 * then by English text, and fall back to the English text. The composable t reads the
 * configuration locale, while tr reads the tag stored by LocaleManager. LanguageScreen filters
 * APP_LANGUAGES by a search query and draws each entry with LanguageRow. Tapping a row stores its
 * tag through LocaleManager and then calls onClose, so the selected highlight comes from the tag
 * read when the screen composes.
 */
package com.galtatec.bridgepay.agent.i18n

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatec.bridgepay.agent.AgentGreen

/**
 * Agent-app localization:
 *   • English is the source language.
 *   • Translations live in [AGENT_I18N] (language tag → English text → target
 *     text). Untranslated strings fall back to English.
 *
 * Compose: wrap screen text with [t] (resolves against the current
 * configuration locale). Imperative code: use [tr] (resolves against the
 * stored app locale).
 */

@Composable
fun t(en: String): String {
    // Only the language subtag of the first configured locale is used, so regional variants such
    // as "fr-CA" and "fr-FR" both resolve against the "fr" table.
    val lang = LocalConfiguration.current.locales[0].language
    // English is the source text, so the map lookup is skipped. For any other language, a missing
    // table or a missing entry falls through the elvis and returns the English string unchanged.
    if (lang == "en") return en
    return AGENT_I18N[lang]?.get(en) ?: en
}

/**
 * Translates first and then fills the %-placeholders of the resulting template, so each
 * translation must keep placeholders that match the args. For example, t("Sent %s", "10") formats
 * the French entry for "Sent %s" when the locale is French.
 */
@Composable
fun t(en: String, vararg args: Any): String {
    val tpl = t(en)
    // If String.format throws, for instance because a template's placeholders don't match the
    // supplied args, the unformatted template is shown instead of crashing the composition.
    return try {
        String.format(tpl, *args)
    } catch (e: Throwable) {
        tpl
    }
}

/**
 * A non-composable counterpart that reads the stored app tag instead of the configuration, so it
 * works where no composition exists. Its result does not update when the locale later changes;
 * callers must call it again.
 */
fun tr(context: Context, en: String): String {
    val lang = LocaleManager.currentTag(context)
    if (lang == "en") return en
    return AGENT_I18N[lang]?.get(en) ?: en
}

/** The full language list shown in the picker, in display order. */
val APP_LANGUAGES: List<AppLanguage> = listOf(
    AppLanguage("en", "English", "English", rtl = false),
    AppLanguage("fr", "Français", "French", rtl = false),
    AppLanguage("ar", "العربية", "Arabic", rtl = true),
    AppLanguage("pt", "Português", "Portuguese", rtl = false),
    AppLanguage("sw", "Kiswahili", "Swahili", rtl = false),
    AppLanguage("es", "Español", "Spanish", rtl = false),
    AppLanguage("zh", "中文", "Chinese", rtl = false),
    AppLanguage("hi", "हिन्दी", "Hindi", rtl = false),
    AppLanguage("am", "አማርኛ", "Amharic", rtl = false),
    AppLanguage("ha", "Hausa", "Hausa", rtl = false),
    AppLanguage("yo", "Yorùbá", "Yoruba", rtl = false),
    AppLanguage("zu", "isiZulu", "Zulu", rtl = false),
)

/** List-avatar monogram: the language's first character (script aware). */
private fun monogram(s: String): String {
    // codePointAt plus toChars keeps a supplementary character whole instead of splitting a
    // surrogate pair. "中文" gives "中" and "English" gives "E", while "हिन्दी" gives "ह" without its
    // following vowel sign. Blank input gives a bullet.
    val t = s.trim()
    return if (t.isNotEmpty()) String(Character.toChars(t.codePointAt(0))) else "•"
}

/** Agent "Language" screen — searchable list; picking a language switches the app locale. */
@Composable
fun LanguageScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Read once per composition rather than held as state, which is enough because choosing a
    // language also closes this screen.
    val current = LocaleManager.currentTag(ctx)
    var query by remember { mutableStateOf("") }
    // Keyed on query, so filtering reruns only when the text changes. Names match by
    // case-insensitive substring, but the tag must match exactly. For example, "ar" returns Arabic
    // (by tag and English name) and Amharic (substring of "Amharic"), in APP_LANGUAGES order.
    val filtered = remember(query) {
        // A blank or whitespace-only query shows the full list in display order.
        if (query.isBlank()) APP_LANGUAGES
        else APP_LANGUAGES.filter {
            it.native.contains(query, ignoreCase = true) ||
                it.english.contains(query, ignoreCase = true) ||
                it.tag.equals(query, ignoreCase = true)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(t("Language")) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
        ) {
            Text(
                t("The app switches instantly — change it anytime in Settings."),
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                placeholder = { Text(t("Search languages")) },
                leadingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = null)
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AgentGreen,
                    focusedLeadingIconColor = AgentGreen,
                    cursorColor = AgentGreen,
                ),
            )
            Spacer(Modifier.height(8.dp))

            // Fills the remaining height below the search field, so long lists scroll inside it.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Rows are keyed by tag so each keeps its identity, and its running colour
                // animation, as the filter adds or removes entries. LazyColumn requires distinct
                // keys, and every tag in APP_LANGUAGES is different.
                items(filtered, key = { it.tag }) { lang ->
                    LanguageRow(
                        lang = lang,
                        selected = lang.tag == current,
                        onClick = {
                            // Store and apply the chosen locale, then leave the picker.
                            LocaleManager.set(ctx, lang.tag)
                            onClose()
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun LanguageRow(
    lang: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Animates the row tint between a faint translucent green and transparent whenever selected
    // flips, instead of switching instantly.
    val rowBg by animateColorAsState(
        if (selected) Color(0x140F5C4D) else Color.Transparent,
        label = "rowbg",
    )
    // clip comes before background and clickable, so both the tint and the press ripple follow the
    // rounded shape. Padding comes last, so the whole padded area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(rowBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circular avatar uses the selection colour. White text on AgentGreen marks the chosen
        // language, and muted colours mark the rest.
        Box(
            Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(
                    if (selected) AgentGreen
                    else MaterialTheme.colorScheme.surfaceVariant
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = monogram(lang.native),
                color = if (selected) Color.White
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name column all width not used by the avatar and check mark. This
        // keeps the check mark at the row's end and lets long native names ellipsize.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    lang.native,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only for entries flagged rtl, which in APP_LANGUAGES is Arabic
                // alone.
                if (lang.rtl) {
                    Text(
                        "RTL",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x140F5C4D))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = AgentGreen,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The English name sits under the native name, so users can find a language in either
            // script.
            Text(
                lang.english,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
        // The trailing check mark is drawn only for the row whose tag equals the stored locale.
        // This means at most one row shows it.
        if (selected) {
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(AgentGreen),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color.White)
            }
        }
    }
}
