/*
 * Turns the text of a remote update manifest into an UpdateManifest and compares its version with
 * the running build. parse first screens the trimmed text, then pulls each field out with its own
 * regex search over the whole text, so key order, nesting and extra keys are never checked.
 * versionCode, versionName and url must be present or IllegalArgumentException is thrown; other
 * fields fall back to zero, empty, false or the review defaults.
 */
package dev.trei.hotspot.update

/**
 * Remote update manifest, parsed from a flat JSON object.
 *
 * Policy fields default to off unless the manifest sets them.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val minSupportedVersionCode: Int = 0,
    val updateRequired: Boolean = false,
    val maintenanceMode: Boolean = false,
    val killSwitch: Boolean = false,
    val maintenanceMessage: String = "",
    val reviewEnabled: Boolean = false,
    val reviewMinLaunches: Int = DEFAULT_REVIEW_MIN_LAUNCHES,
    val reviewCooldownDays: Int = DEFAULT_REVIEW_COOLDOWN_DAYS,
    val reviewNegativeQuietDays: Int = DEFAULT_REVIEW_NEGATIVE_QUIET_DAYS,
) {
    /**
     * Strictly greater: a manifest with versionCode 12 against a running build of 12 is not newer.
     */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode

    companion object {
        private const val DEFAULT_REVIEW_MIN_LAUNCHES = 7
        private const val DEFAULT_REVIEW_COOLDOWN_DAYS = 120
        private const val DEFAULT_REVIEW_NEGATIVE_QUIET_DAYS = 7

        fun parse(json: String): UpdateManifest {
            val trimmed = json.trim()
            require(trimmed.isNotEmpty()) { "Update manifest is empty; expected JSON object." }
            // Checked before the brace test so text beginning with a tag gets its own message.
            require(!trimmed.startsWith("<", ignoreCase = true)) {
                "Update manifest endpoint returned HTML instead of JSON."
            }
            require(trimmed.startsWith("{")) { "Update manifest must be a JSON object." }

            return UpdateManifest(
                versionCode = requiredInt(trimmed, "versionCode"),
                versionName = requiredString(trimmed, "versionName"),
                apkUrl = requiredString(trimmed, "url"),
                notes = stringValue(trimmed, "notes"),
                minSupportedVersionCode = intValue(trimmed, "minSupportedVersionCode"),
                updateRequired = boolValue(trimmed, "updateRequired"),
                maintenanceMode = boolValue(trimmed, "maintenanceMode"),
                killSwitch = boolValue(trimmed, "killSwitch"),
                maintenanceMessage = stringValue(trimmed, "maintenanceMessage"),
                reviewEnabled = boolValue(trimmed, "reviewEnabled"),
                reviewMinLaunches = intValueOr(
                    trimmed,
                    "reviewMinLaunches",
                    DEFAULT_REVIEW_MIN_LAUNCHES,
                ),
                reviewCooldownDays = intValueOr(
                    trimmed,
                    "reviewCooldownDays",
                    DEFAULT_REVIEW_COOLDOWN_DAYS,
                ),
                reviewNegativeQuietDays = intValueOr(
                    trimmed,
                    "reviewNegativeQuietDays",
                    DEFAULT_REVIEW_NEGATIVE_QUIET_DAYS,
                ),
            )
        }

        /**
         * Zero counts as missing because intValue returns 0 for an absent key, so "versionCode": 0
         * throws.
         */
        private fun requiredInt(text: String, name: String): Int =
            intValue(text, name).takeIf { it > 0 }
                ?: throw IllegalArgumentException("Update manifest is missing numeric $name.")

        private fun requiredString(text: String, name: String): String =
            stringValue(text, name).takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("Update manifest is missing string $name.")

        /**
         * Matches only unsigned digits, so a negative value or one past Int range yields 0. The
         * first match anywhere in the text wins, even inside a nested object.
         */
        private fun intValue(text: String, name: String): Int =
            Regex("\"$name\"\\s*:\\s*(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0

        /**
         * Same match as intValue but with the caller's default, so an absent reviewCooldownDays
         * gives 120.
         */
        private fun intValueOr(text: String, name: String, fallback: Int): Int =
            Regex("\"$name\"\\s*:\\s*(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull()
                ?: fallback

        /**
         * Only the lowercase literals true or false match, so "True" or a quoted "true" yields
         * false.
         */
        private fun boolValue(text: String, name: String): Boolean =
            Regex("\"$name\"\\s*:\\s*(true|false)")
                .find(text)?.groupValues?.get(1)?.toBooleanStrictOrNull() ?: false

        /**
         * Captures up to the next double quote with no escape handling, so a backslash sequence
         * comes back as written.
         */
        private fun stringValue(text: String, name: String): String =
            Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.get(1).orEmpty()
    }
}
