/*
 * Drives AnalyticsEventQueue over an in-memory PendingEventStore that holds one raw string. The
 * cases cover send order, partial drains, events enqueued during a drain, the cap of fifty events
 * and skipping unreadable records.
 */
package dev.trei.hotspot.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsEventQueueTest {
    private val store = object : PendingEventStore {
        var raw = ""
        override fun readRaw() = raw
        override fun writeRaw(value: String) { raw = value }
    }
    private val queue = AnalyticsEventQueue(store)

    @Test
    fun drainSendsInOrderAndKeepsTheRestAfterAFailure() {
        listOf("a", "b\nwith newline", "c").forEach(queue::enqueue)
        val sent = mutableListOf<String>()
        // drain stops with false at the first send that throws. Events already sent are dropped
        // and the failing one stays queued, and the newline inside the second event survives the
        // round trip through the raw string.
        assertFalse(queue.drain { if (it == "c") error("offline") else sent += it })
        assertEquals(listOf("a", "b\nwith newline"), sent)
        assertEquals(listOf("c"), queue.read())
        assertTrue(queue.drain { sent += it })
        assertEquals(emptyList<String>(), queue.read())
    }

    @Test
    fun anEventQueuedWhileADrainSendsIsKept() {
        queue.enqueue("a")
        // The tracker makes a new queue on the same store for each event.
        assertTrue(queue.drain { AnalyticsEventQueue(store).enqueue("b") })
        assertEquals(listOf("b"), queue.read())
    }

    @Test
    fun keepsOnlyTheNewestFiftyAndSkipsUnreadableRecords() {
        repeat(55) { queue.enqueue("e$it") }
        assertEquals((5 until 55).map { "e$it" }, queue.read())
        // Prepends a line that is not a valid record; read skips it and still returns the fifty
        // stored events.
        store.raw = "!!!\n" + store.raw
        assertEquals(50, queue.read().size)
    }
}
