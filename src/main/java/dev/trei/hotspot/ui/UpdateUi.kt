package dev.trei.hotspot.ui

import dev.trei.hotspot.update.UpdateManifest

/** UI-facing state of an app update check. */
sealed interface UpdateUi {
    data object Checking : UpdateUi
    data object UpToDate : UpdateUi
    data class Available(val manifest: UpdateManifest) : UpdateUi
    data object Installing : UpdateUi
    /** Finished with a user-visible message. */
    data class Done(val message: String) : UpdateUi
    /**
     * Unlike Done, the failure message is an Int rather than text, and it travels with the retry.
     */
    data class Failed(val messageRes: Int, val retry: UpdateRetry) : UpdateUi
}
