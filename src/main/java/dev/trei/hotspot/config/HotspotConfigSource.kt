/*
 * Supplies raw configuration text, throwing IOException when it cannot be fetched.
 */
package dev.trei.hotspot.config

import java.io.IOException

interface HotspotConfigSource {
    @Throws(IOException::class)
    fun fetch(): String
}
