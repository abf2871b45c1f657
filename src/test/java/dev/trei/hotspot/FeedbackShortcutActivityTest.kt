/*
 * Reads the first intent element of the shortcuts XML resource and checks that it targets
 * FeedbackShortcutActivity. It then creates that activity with the shortcut's data URI and checks
 * that it starts a browsable VIEW intent for the same URI and finishes itself.
 */
package dev.trei.hotspot

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class FeedbackShortcutActivityTest {
    @Test
    fun shortcutOpensItsUriInABrowserAndFinishes() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val xml = app.resources.getXml(R.xml.shortcuts)
        // Advances event by event to the first intent start tag; the targetClass and data
        // attributes are then read from that tag in the Android namespace.
        while (!(xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")) xml.next()
        val android = "http://schemas.android.com/apk/res/android"
        assertEquals(FeedbackShortcutActivity::class.java.name, xml.getAttributeValue(android, "targetClass"))
        val uri = Uri.parse(xml.getAttributeValue(android, "data"))

        val activity = Robolectric.buildActivity(FeedbackShortcutActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create().get()
        // nextStartedActivity takes the intent recorded when the activity was created.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(uri, opened.data)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(activity.isFinishing)
    }
}
