/*
 * Constant destinations for terms, privacy, feedback and support; the two feedback entries differ
 * only in their source query value, and support uses the mail scheme.
 */
package dev.trei.hotspot.ui

object HotspotLegalLinks {
    const val TERMS_URL = "https://app-legal.example/terms"
    const val PRIVACY_URL = "https://app-legal.example/privacy"
    const val FEEDBACK_URL = "https://app-legal.example/feedback?app=hotspot&platform=android&source=settings"
    const val REVIEW_FEEDBACK_URL = "https://app-legal.example/feedback?app=hotspot&platform=android&source=review_prompt"
    const val SUPPORT_URL = "mailto:support@app-legal.example"
}
