@file:JvmName("HotspotReviewPolicyKt")

package dev.trei.hotspot.review

import dev.trei.hotspot.update.UpdateManifest

/**
 * Map the remote [UpdateManifest] to the review policy.
 */
fun UpdateManifest.toReviewConfig(): HotspotReviewConfig =
    HotspotReviewConfig(
        enabled = reviewEnabled,
        minLaunches = reviewMinLaunches,
        cooldownDays = reviewCooldownDays,
        negativeQuietDays = reviewNegativeQuietDays,
    )
