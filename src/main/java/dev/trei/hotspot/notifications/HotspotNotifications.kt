package dev.trei.hotspot.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * POST_NOTIFICATIONS (Android 13+) permission helpers.
 */
object HotspotNotifications {
    /** Runtime permission needed to post notifications on API 33+. */
    const val PERMISSION = "android.permission.POST_NOTIFICATIONS"

    /**
     * This file and key record that the prompt was shown, so it is requested at most once per app
     * data.
     */
    private const val PREFS = "hotspot_notifications"
    private const val KEY_ASKED = "permission_asked"

    /** Decide whether the permission prompt should run right now. */
    fun shouldRequestPermission(sdkInt: Int, granted: Boolean, alreadyAsked: Boolean): Boolean =
        sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted && !alreadyAsked

    /**
     * Stays false until markAsked runs. Cleared app data makes it false again.
     */
    fun wasAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

    /**
     * apply() writes to disk asynchronously, but an immediate wasAsked in the same process already
     * sees true.
     */
    fun markAsked(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ASKED, true).apply()

    /** Deep link to the app's own notification settings screen. */
    fun settingsIntent(packageName: String): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
