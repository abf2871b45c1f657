/*
 * Turns the remote manifest into a runtime config and keeps the last raw text that parsed. fetch
 * prefers fresh data, then the cached copy, then the caller's fallback.
 */
package dev.trei.hotspot.config

import dev.trei.hotspot.review.toReviewConfig
import dev.trei.hotspot.update.UpdateManifest

class HotspotRuntimeConfigService(
    private val source: HotspotConfigSource = HotspotHttpConfigSource(),
    private val cache: HotspotConfigCache = HotspotConfigCache.None,
) {
    fun fetch(fallback: HotspotRuntimeConfig = HotspotRuntimeConfig()): HotspotRuntimeConfig {
        return try {
            val raw = source.fetch()
            val config = UpdateManifest.parse(raw).toRuntimeConfig()
            // Writing only after parsing succeeds keeps unparsable text out of the cache.
            cache.write(raw)
            config
        } catch (_: Exception) {
            cachedConfig() ?: fallback
        }
    }

    /**
     * An empty cache or cached text that fails to parse yields null, so fetch moves on to the
     * fallback.
     */
    private fun cachedConfig(): HotspotRuntimeConfig? = try {
        cache.read()?.let { UpdateManifest.parse(it).toRuntimeConfig() }
    } catch (_: Exception) {
        null
    }

    private fun UpdateManifest.toRuntimeConfig(): HotspotRuntimeConfig = HotspotRuntimeConfig(
        minimumSupportedVersionCode = minSupportedVersionCode,
        latestVersionCode = versionCode,
        forceUpdate = updateRequired,
        maintenanceMode = maintenanceMode,
        killSwitch = killSwitch,
        message = maintenanceMessage,
        review = toReviewConfig(),
    )
}
