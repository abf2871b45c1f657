/*
 * Pins how ShellCommandLine quotes arguments for a shell line: plain path and name tokens stay
 * bare, and anything else goes in single quotes, with each embedded quote closed, escaped and
 * reopened.
 */
package dev.trei.hotspot.control

import org.junit.Assert.assertEquals
import org.junit.Test

class ShellCommandLineTest {
    @Test
    fun quotesAllButBareTokens() {
        assertEquals("wlan0", ShellCommandLine.quote("wlan0"))
        assertEquals("/data/local/tmp/a-b_c.apk", ShellCommandLine.quote("/data/local/tmp/a-b_c.apk"))
        assertEquals("'My AP'", ShellCommandLine.quote("My AP"))
        assertEquals("'it'\\''s'", ShellCommandLine.quote("it's"))
        // Command substitution stays literal inside single quotes, and the empty string needs
        // quotes to survive as an argument.
        assertEquals("'\$(reboot)'", ShellCommandLine.quote("\$(reboot)"))
        assertEquals("''", ShellCommandLine.quote(""))
    }

    @Test
    fun startSoftApLineKeepsSsidAndPasswordAsSingleArguments() {
        // The password with a quote, a space and a semicolon stays one argument.
        val line = ShellCommandLine.build(HotspotCommands.startSoftAp(HotspotConfig("Cafe AP", "p'w d;x", ApBand.BAND_2GHZ)))
        assertEquals("cmd wifi start-softap 'Cafe AP' wpa2 'p'\\''w d;x' -b 2", line)
    }
}
