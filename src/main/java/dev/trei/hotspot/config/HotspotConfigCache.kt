/*
 * Stores and returns raw manifest text; None keeps nothing and reads null.
 */
package dev.trei.hotspot.config

interface HotspotConfigCache {
    fun read(): String?
    fun write(manifest: String)

    object None : HotspotConfigCache {
        override fun read(): String? = null
        override fun write(manifest: String) = Unit
    }
}
