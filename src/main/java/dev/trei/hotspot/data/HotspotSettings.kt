/*
 * Persists HotspotPrefs in a preferences DataStore and exposes it as a Flow. Reads go through
 * read(), which maps each key to its field with a DEFAULT fallback. Writes go through update(),
 * which reads the current snapshot inside the same edit, applies the caller's transform and writes
 * all twelve fields back.
 */
package dev.trei.hotspot.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.control.NetworkMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level so the delegate yields a single DataStore for this file name, as
 * DataStore allows only one active instance per file.
 */
private val Context.dataStore by preferencesDataStore(name = "hotspot_settings")

class HotspotSettings(private val context: Context) {

    // Emits a new snapshot on first collection and after each stored change; nothing is read until
    // collected.
    val prefs: Flow<HotspotPrefs> = context.dataStore.data.map { it.read() }

    // Read, transform and write happen inside one edit, so concurrent update calls run one after
    // another and each sees the previous result.
    suspend fun update(transform: (HotspotPrefs) -> HotspotPrefs) {
        context.dataStore.edit { p ->
            val n = transform(p.read())
            // All fields are written, not only changed ones, so after the first update no field
            // falls back to DEFAULT.
            p[Keys.enabled] = n.enabled
            p[Keys.ssid] = n.ssid
            p[Keys.password] = n.password
            p[Keys.band] = n.band.name
            p[Keys.autoStart] = n.autoStart
            p[Keys.resetEnabled] = n.periodicResetEnabled
            p[Keys.resetInterval] = n.resetIntervalMs
            p[Keys.dataCap] = n.dataCapBytes
            p[Keys.networkMode] = n.networkMode.name
            p[Keys.kioskEnabled] = n.kioskEnabled
            p[Keys.kioskPin] = n.kioskPin
            p[Keys.landscape] = n.landscape
        }
    }

    // Enums are stored by name, so a stored name that matches no current ApBand or NetworkMode
    // constant makes valueOf throw IllegalArgumentException here.
    private fun Preferences.read(): HotspotPrefs {
        val d = HotspotPrefs.DEFAULT
        return HotspotPrefs(
            enabled = this[Keys.enabled] ?: d.enabled,
            ssid = this[Keys.ssid] ?: d.ssid,
            password = this[Keys.password] ?: d.password,
            band = this[Keys.band]?.let { ApBand.valueOf(it) } ?: d.band,
            autoStart = this[Keys.autoStart] ?: d.autoStart,
            periodicResetEnabled = this[Keys.resetEnabled] ?: d.periodicResetEnabled,
            resetIntervalMs = this[Keys.resetInterval] ?: d.resetIntervalMs,
            dataCapBytes = this[Keys.dataCap] ?: d.dataCapBytes,
            networkMode = this[Keys.networkMode]?.let { NetworkMode.valueOf(it) } ?: d.networkMode,
            kioskEnabled = this[Keys.kioskEnabled] ?: d.kioskEnabled,
            kioskPin = this[Keys.kioskPin] ?: d.kioskPin,
            landscape = this[Keys.landscape] ?: d.landscape,
        )
    }

    // These strings are the stored identifiers; renaming one leaves the old value unread and that
    // field reverts to DEFAULT.
    private object Keys {
        val enabled = booleanPreferencesKey("enabled")
        val ssid = stringPreferencesKey("ssid")
        val password = stringPreferencesKey("password")
        val band = stringPreferencesKey("band")
        val autoStart = booleanPreferencesKey("auto_start")
        val resetEnabled = booleanPreferencesKey("reset_enabled")
        val resetInterval = longPreferencesKey("reset_interval")
        val dataCap = longPreferencesKey("data_cap")
        val networkMode = stringPreferencesKey("network_mode")
        val kioskEnabled = booleanPreferencesKey("kiosk_enabled")
        val kioskPin = stringPreferencesKey("kiosk_pin")
        val landscape = booleanPreferencesKey("landscape")
    }
}
