/*
 * Stores all pending events together as one raw string.
 */
package dev.trei.hotspot.analytics

interface PendingEventStore {
    fun readRaw(): String

    fun writeRaw(value: String)
}
