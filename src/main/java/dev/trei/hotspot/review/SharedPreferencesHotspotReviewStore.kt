/*
 * Stores the four review signals as one Int and three Longs in a private preferences file, and
 * signals() reads them back together. Each record method writes one key with apply(), and a
 * missing key reads as 0, which the policy treats as never.
 */
package dev.trei.hotspot.review

import android.content.Context
import android.content.SharedPreferences

/**
 * Production [HotspotReviewStore] backed by its own SharedPreferences file.
 */
class SharedPreferencesHotspotReviewStore(context: Context) : HotspotReviewStore {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun signals(): HotspotReviewSignals = HotspotReviewSignals(
        launches = preferences.getInt(LAUNCHES, 0),
        lastSuccessAtMillis = preferences.getLong(LAST_SUCCESS, 0),
        lastNegativeAtMillis = preferences.getLong(LAST_NEGATIVE, 0),
        lastAskedAtMillis = preferences.getLong(LAST_ASKED, 0),
    )

    override fun recordLaunch() {
        // Reads the current count (0 if absent) and stores it plus one, so 6 becomes 7, which
        // meets the default minLaunches of 7.
        preferences.edit().putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).apply()
    }

    override fun recordSuccess(nowMillis: Long) {
        // Overwrites any earlier value, so only the latest success time is kept.
        preferences.edit().putLong(LAST_SUCCESS, nowMillis).apply()
    }

    override fun recordNegative(nowMillis: Long) {
        preferences.edit().putLong(LAST_NEGATIVE, nowMillis).apply()
    }

    override fun recordAsked(nowMillis: Long) {
        preferences.edit().putLong(LAST_ASKED, nowMillis).apply()
    }

    private companion object {
        /**
         * Renaming the file or any key makes already stored signals read back as 0.
         */
        const val PREFS_NAME = "hotspot_review"
        const val LAUNCHES = "launches"
        const val LAST_SUCCESS = "last_success_at"
        const val LAST_NEGATIVE = "last_negative_at"
        const val LAST_ASKED = "last_asked_at"
    }
}
