/*
 * Forwards the data URI it was started with to a browser as a view intent, then closes at once; a
 * launch without a URI opens nothing.
 */
package dev.trei.hotspot

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle

class FeedbackShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openFeedbackPage()
        // Runs whether or not a page opened, so this activity never stays on screen.
        finish()
    }

    private fun openFeedbackPage() {
        // The local intent declared next shadows the activity's own from here on.
        val uri = intent?.data ?: return
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No browser is available; ignore quietly.
        }
    }
}
