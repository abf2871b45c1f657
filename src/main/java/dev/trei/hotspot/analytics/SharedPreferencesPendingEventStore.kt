/*
 * Keeps the pending-event text under one key in a private preferences file; readRaw gives empty
 * text when nothing is stored.
 */
package dev.trei.hotspot.analytics

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesPendingEventStore(
    private val preferences: SharedPreferences,
) : PendingEventStore {
    /**
     * The application context keeps this store from holding onto a shorter-lived context.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("unified_analytics", Context.MODE_PRIVATE),
    )

    override fun readRaw(): String =
        preferences.getString(PENDING_KEY, "").orEmpty()

    override fun writeRaw(value: String) {
        // apply() updates memory at once, so a following readRaw already sees the value.
        preferences.edit().putString(PENDING_KEY, value).apply()
    }

    private companion object {
        const val PENDING_KEY = "pending_events"
    }
}
