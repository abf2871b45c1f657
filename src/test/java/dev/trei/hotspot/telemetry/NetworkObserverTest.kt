/*
 * Checks that NetworkObserver and CellularInfo agree on the cell technology as Robolectric's
 * telephony shadow changes its display info. An LTE network with the NR non-standalone override
 * reads as NR in both, and with no override as LTE.
 */
package dev.trei.hotspot.telemetry

import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class NetworkObserverTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))

    private fun display(override: Int) = telephony.setTelephonyDisplayInfo(
        ShadowTelephonyManager.createTelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, override),
    )

    @Test
    fun nsaFiveGReadsAsNrInBothReaders() {
        // Each reader's start gets a lambda that runs every task it is handed at once, on the
        // calling thread.
        val observer = NetworkObserver(context).apply { start({ it.run() }) {} }
        val cellular = CellularInfo(context).apply { start { it.run() } }
        display(override = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA)
        assertEquals(CellTech.NR to CellTech.NR, observer.cellTech to cellular.current)
        display(override = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE)
        assertEquals(CellTech.LTE to CellTech.LTE, observer.cellTech to cellular.current)
    }
}
