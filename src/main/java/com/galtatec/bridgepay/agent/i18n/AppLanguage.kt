package com.galtatec.bridgepay.agent.i18n

/**
 * One language the app can show. [tag] is the BCP-47 key the per-app locale stores;
 * [rtl] flags right-to-left languages.
 */
data class AppLanguage(
    val tag: String,
    val native: String,
    val english: String,
    val rtl: Boolean = false,
)
