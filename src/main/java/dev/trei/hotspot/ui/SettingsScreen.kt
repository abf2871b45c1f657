/*
 * Renders a terminal-styled settings form for a HotspotPrefs value and keeps no state of its own.
 * Each control reads its current value from prefs. On change, it passes onChange a copy of prefs
 * with one field replaced. The caller must store that copy and recompose with it, or the edit will
 * not show.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.data.HotspotPrefs

/**
 * The "save & back" button only calls onBack, so any saving happens in the caller through onChange
 * or onBack.
 */
@Composable
fun SettingsScreen(
    prefs: HotspotPrefs,
    onChange: (HotspotPrefs) -> Unit,
    onExitKiosk: () -> Unit,
    onOpenPrivacy: () -> Unit = {},
    onOpenTerms: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    onOpenNotificationSettings: () -> Unit = {},
    onBack: () -> Unit,
) {
    TerminalScaffold(title = "hotspot-station :: config") {
        TermLine("root@hotspot:~# edit /etc/hotspot.conf", color = Term.gray)
        Spacer(Modifier.padding(top = 6.dp))

        // Every keystroke calls onChange with a full copy of prefs that differs only in ssid.
        TermField(
            label = "ssid",
            value = prefs.ssid,
            onValueChange = { onChange(prefs.copy(ssid = it)) },
            modifier = Modifier.fillMaxWidth(),
        )
        TermField(
            label = "pass",
            value = prefs.password,
            onValueChange = { onChange(prefs.copy(password = it)) },
            isPassword = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# band", color = Term.gray)
        // The switch is on only when band equals BAND_5GHZ. Any other band shows as off, and
        // toggling it always writes either BAND_5GHZ or BAND_2GHZ.
        TermToggle(
            "5 GHz (off = 2.4 GHz)",
            prefs.band == ApBand.BAND_5GHZ,
        ) { onChange(prefs.copy(band = if (it) ApBand.BAND_5GHZ else ApBand.BAND_2GHZ)) }

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# watchdog", color = Term.gray)
        TermToggle("auto-start on boot", prefs.autoStart) { onChange(prefs.copy(autoStart = it)) }
        TermToggle("hourly session reset", prefs.periodicResetEnabled) {
            onChange(prefs.copy(periodicResetEnabled = it))
        }

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# display", color = Term.gray)
        TermToggle("landscape (off = portrait)", prefs.landscape) {
            onChange(prefs.copy(landscape = it))
        }

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# kiosk", color = Term.gray)
        TermToggle("kiosk lock", prefs.kioskEnabled) { onChange(prefs.copy(kioskEnabled = it)) }
        // The PIN field and exit button appear only while kioskEnabled is true. Turning the lock
        // off hides them, but kioskPin stays in prefs because the copy changes only kioskEnabled.
        if (prefs.kioskEnabled) {
            TermField(
                label = "pin",
                value = prefs.kioskPin,
                onValueChange = { onChange(prefs.copy(kioskPin = it)) },
                modifier = Modifier.fillMaxWidth(),
                isNumeric = true,
            )
            // This screen never compares kioskPin with anything, so any PIN check must happen
            // inside onExitKiosk.
            TermButton(
                "exit kiosk (pin)",
                modifier = Modifier.fillMaxWidth(),
                color = Term.amber,
                onClick = onExitKiosk,
            )
        }

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# notifications", color = Term.gray)
        // With the default empty callback, this button still renders but does nothing when tapped.
        TermButton(
            "notification settings",
            onClick = onOpenNotificationSettings,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.padding(top = 10.dp))
        TermButton("save & back", onClick = onBack, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.padding(top = 6.dp))
        TermLine("# legal", color = Term.gray)
        // The four legal buttons default to no-op callbacks, so each one works only if the caller
        // passes a handler.
        TermButton("privacy", onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth())
        TermButton("terms", onClick = onOpenTerms, modifier = Modifier.fillMaxWidth())
        TermButton("feedback", onClick = onOpenFeedback, modifier = Modifier.fillMaxWidth())
        TermButton("support", onClick = onOpenSupport, modifier = Modifier.fillMaxWidth())
    }
}
