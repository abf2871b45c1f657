/*
 * Checks UpdateManifest.parse: which JSON fields it reads, which defaults it fills in, and which
 * inputs it rejects with IllegalArgumentException.
 */
package dev.trei.hotspot.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateManifestTest {
    @Test
    fun parsesFieldsAndDefaults() {
        val m = UpdateManifest.parse(
            """ {"versionCode": 5000, "versionName": "2026.12.01", "url": "https://updates.example/a.apk",
                "killSwitch": true, "updateRequired": "true", "reviewMinLaunches": 0} """,
        )
        assertEquals(5000, m.versionCode)
        assertEquals("https://updates.example/a.apk", m.apkUrl)
        assertTrue(m.killSwitch)
        assertFalse(m.updateRequired) // only a bare literal counts
        assertEquals(0, m.reviewMinLaunches)
        // A key left out takes its default: reviewCooldownDays is absent and reads 120, while the
        // explicit 0 for reviewMinLaunches is kept.
        assertEquals(120, m.reviewCooldownDays)
        // isNewerThan compares versionCode strictly: 5000 is newer than 4999 but not than 5000.
        assertTrue(m.isNewerThan(4999))
        assertFalse(m.isNewerThan(5000))
    }

    @Test
    fun rejectsEmptyHtmlNonObjectsAndMissingRequiredFields() {
        // Blank, HTML and array bodies fail, as do a missing versionCode, a versionCode of 0 and a
        // missing versionName.
        for (bad in listOf(" ", "<html>", "[1]", """{"versionName":"a","url":"u"}""", """{"versionCode":0,"versionName":"a","url":"u"}""", """{"versionCode":2,"url":"u"}""")) {
            assertThrows(bad, IllegalArgumentException::class.java) { UpdateManifest.parse(bad) }
        }
    }
}
