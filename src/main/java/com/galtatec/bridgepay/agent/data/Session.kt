/*
 * Persists a login token, a generated device id, theme and biometric settings, and a pending
 * msisdn and code pair in one Preferences DataStore named "session". Each getter takes a single
 * snapshot with first(), so it returns the value stored at that moment and does not follow later
 * changes. Each setter runs one edit.
 */
package com.galtatec.bridgepay.agent.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * Every Session instance reads and writes this same store, so the key names below must stay
 * distinct within it.
 */
private val Context.dataStore by preferencesDataStore("session")

/**
 * Session storage backed by DataStore Preferences.
 */
class Session(private val context: Context) {
    private val kToken = stringPreferencesKey("token")
    private val kDevice = stringPreferencesKey("device")
    private val kTheme = stringPreferencesKey("theme_mode")
    private val kBiometric = booleanPreferencesKey("biometric")
    private val kPendingMsisdn = stringPreferencesKey("pending_msisdn")
    private val kPendingCode = stringPreferencesKey("pending_code")

    suspend fun token() = context.dataStore.data.first()[kToken]

    // Theme mode, "system" when never set
    suspend fun themeMode(): String = context.dataStore.data.first()[kTheme] ?: "system"
    suspend fun setThemeMode(v: String) { context.dataStore.edit { it[kTheme] = v } }

    // Biometric unlock toggle
    suspend fun biometric(): Boolean = context.dataStore.data.first()[kBiometric] ?: false
    suspend fun setBiometric(v: Boolean) { context.dataStore.edit { it[kBiometric] = v } }

    // The id is created on the first call and stored, so later calls return the same value.
    suspend fun deviceId(): String {
        val prefs = context.dataStore.data.first()
        prefs[kDevice]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.dataStore.edit { it[kDevice] = id }
        return id
    }

    suspend fun save(token: String) { context.dataStore.edit { it[kToken] = token } }
    // Only the token is removed; the device id, settings and pending values remain.
    suspend fun clear() { context.dataStore.edit { it.remove(kToken) } }

    suspend fun pendingMsisdn() = context.dataStore.data.first()[kPendingMsisdn]
    suspend fun pendingCode() = context.dataStore.data.first()[kPendingCode]
    // Both values are written in one edit, and clearPending removes both together.
    suspend fun setPending(msisdn: String, code: String) {
        context.dataStore.edit { it[kPendingMsisdn] = msisdn; it[kPendingCode] = code }
    }
    suspend fun clearPending() {
        context.dataStore.edit { it.remove(kPendingMsisdn); it.remove(kPendingCode) }
    }
}
