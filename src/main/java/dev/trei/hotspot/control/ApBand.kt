/*
 * Wi-Fi access-point bands; cmdValue feeds start-softap's -b flag.
 */
package dev.trei.hotspot.control

enum class ApBand(val cmdValue: String) {
    BAND_2GHZ("2"),
    BAND_5GHZ("5"),
}
