/*
 * Holds the on/off switch, texts and icon for a download-unavailable notice. Every field has a
 * default, and whatsappNumber defaults to empty.
 */
package com.evlatra.app.data.model

data class DownloadNoticeConfig(
    val enabled: Boolean = true,
    val title: String = "Download Unavailable",
    val message: String = "Is episode ka download abhi available nahi hai.",
    val whatsappButtonText: String = "WhatsApp Karein",
    val whatsappNumber: String = "",
    val closeButtonText: String = "Close",
    val icon: String = "⬇️"
)
