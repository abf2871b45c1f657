/*
 * Pairs an event name with its string-keyed properties.
 */
package dev.trei.hotspot.analytics

data class AnalyticsPayload(
    val name: String,
    val properties: Map<String, String>,
)
