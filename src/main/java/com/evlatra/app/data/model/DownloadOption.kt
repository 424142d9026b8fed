/*
 * Describes one download choice. Every field has a default, and size and url start empty.
 */
package com.evlatra.app.data.model

data class DownloadOption(
    val label: String = "360p",
    val size: String = "",
    val url: String = ""
)
