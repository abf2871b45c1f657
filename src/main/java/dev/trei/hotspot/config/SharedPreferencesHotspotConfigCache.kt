/*
 * Persists the last raw manifest string in private shared preferences under one fixed key.
 */
package dev.trei.hotspot.config

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesHotspotConfigCache(context: Context) : HotspotConfigCache {
    /**
     * Uses the application context, so the cache does not hold on to the context that was passed
     * in.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(MANIFEST_KEY, null)

    override fun write(manifest: String) {
        // apply writes to disk in the background, but a later read sees the new value at once.
        preferences.edit().putString(MANIFEST_KEY, manifest).apply()
    }

    private companion object {
        const val PREFS_NAME = "hotspot_runtime_config"
        const val MANIFEST_KEY = "last_good_manifest"
    }
}
