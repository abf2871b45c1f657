package dev.trei.hotspot.ui

import dev.trei.hotspot.update.UpdateManifest

/**
 * What the in-app updater should retry.
 */
sealed interface UpdateRetry {
    /** Re-run the update check. */
    data object Check : UpdateRetry

    /** Retry installing the update described by [manifest]. */
    data class Install(val manifest: UpdateManifest) : UpdateRetry
}
