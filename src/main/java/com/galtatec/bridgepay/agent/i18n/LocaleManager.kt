package com.galtatec.bridgepay.agent.i18n

import android.content.Context
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Reads and writes the per-app UI language via Android's native `LocaleManager`
 * (Android 13 / API 33+).
 */
object LocaleManager {

    /** Language of the locale currently in effect for this app. */
    fun currentTag(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val mgr = context.getSystemService(android.app.LocaleManager::class.java)
            val app = mgr?.applicationLocales
            // An empty LocaleList means no per-app language was chosen, so the default locale
            // decides.
            if (app != null && !app.isEmpty) return app[0].language
        }
        // Pre-33 (or nothing set yet): fall back to the default locale's language.
        val d = Locale.getDefault().language
        // A blank default language, as with the root locale, falls back to "en".
        return d.ifBlank { "en" }
    }

    /** Switch the app language. */
    fun set(context: Context, tag: String) {
        // Below API 33 nothing is stored, so currentTag keeps showing the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(android.app.LocaleManager::class.java)
                ?.applicationLocales = LocaleList.forLanguageTags(tag)
        }
        // pre-33: no native per-app language; a no-op.
    }
}
