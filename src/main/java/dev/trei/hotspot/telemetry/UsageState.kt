/*
 * Declared in rising order, so ordinals rank UNDER lowest, OVER highest.
 */
package dev.trei.hotspot.telemetry

enum class UsageState { UNDER, NEAR, OVER }
