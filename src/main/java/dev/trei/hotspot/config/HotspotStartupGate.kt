package dev.trei.hotspot.config

/**
 * Only Allow lets startup proceed. Every other value blocks.
 */
enum class HotspotStartupGate {
    Allow,
    ForceUpdate,
    Maintenance,
    Killed,
}
