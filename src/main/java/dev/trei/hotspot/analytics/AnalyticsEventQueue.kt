package dev.trei.hotspot.analytics

import java.util.Base64

class AnalyticsEventQueue(private val store: PendingEventStore) {
    fun read(): List<String> =
        store.readRaw()
            .split(RECORD_SEPARATOR)
            .filter { it.isNotBlank() }
            .mapNotNull { record -> decode(record) }

    fun enqueue(body: String) {
        // Oldest events are dropped first once more than 50 are pending.
        synchronized(storeLock) { write((read() + body).takeLast(MAX_PENDING_EVENTS)) }
    }

    /**
     * One drain at a time, so no event is sent twice. Events queued while it sends stay behind the
     * unsent rest.
     */
    fun drain(send: (String) -> Unit): Boolean = synchronized(drainLock) {
        val events = read()
        val remaining = events.toMutableList()
        for (event in events) {
            try {
                send(event)
                // Events are sent in order, so the one just sent is always at the head.
                remaining.removeAt(0)
            } catch (_: Exception) {
                // Stops at the first failure to keep the order; the unsent rest stays for the next
                // drain.
                break
            }
        }
        synchronized(storeLock) { write(read().drop(events.size - remaining.size)) }
        remaining.isEmpty()
    }

    fun submit(body: String, send: (String) -> Unit): Boolean {
        enqueue(body)
        return drain(send)
    }

    /**
     * Base64 keeps newlines inside a body from splitting it into separate records.
     */
    private fun write(events: List<String>) {
        store.writeRaw(
            events.joinToString(RECORD_SEPARATOR) { event ->
                Base64.getEncoder().encodeToString(event.toByteArray(Charsets.UTF_8))
            },
        )
    }

    /**
     * Records that fail to decode are skipped and disappear on the next write.
     */
    private fun decode(record: String): String? =
        try {
            String(Base64.getDecoder().decode(record), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }

    companion object {
        const val MAX_PENDING_EVENTS = 50
        private const val RECORD_SEPARATOR = "\n"

        /** Shared by every queue, as each tracked event makes its own queue on the same store. */
        private val storeLock = Any()
        private val drainLock = Any()
    }
}
