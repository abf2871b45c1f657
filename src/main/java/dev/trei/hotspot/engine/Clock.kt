package dev.trei.hotspot.engine

/** Injectable time source. */
fun interface Clock {
    /**
     * Only differences between readings are used, so any fixed epoch works.
     */
    fun nowMs(): Long
}
