package dev.trei.hotspot.review

/**
 * The review-prompt policy, built from the update manifest via
 * `toReviewConfig()`. When [enabled] is false the prompt **never** shows.
 */
data class HotspotReviewConfig(
    val enabled: Boolean = false,
    val minLaunches: Int = DEFAULT_MIN_LAUNCHES,
    val cooldownDays: Int = DEFAULT_COOLDOWN_DAYS,
    val negativeQuietDays: Int = DEFAULT_NEGATIVE_QUIET_DAYS,
) {
    companion object {
        /**
         * Defaults apply only when a field is omitted; toReviewConfig passes every manifest value
         * explicitly.
         */
        const val DEFAULT_MIN_LAUNCHES = 7
        const val DEFAULT_COOLDOWN_DAYS = 120
        const val DEFAULT_NEGATIVE_QUIET_DAYS = 7
    }
}
