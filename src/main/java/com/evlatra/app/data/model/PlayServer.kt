/*
 * One playback source; label, name and quality have text defaults, while url defaults to empty.
 */
package com.evlatra.app.data.model

data class PlayServer(
    val label: String = "01",
    val name: String = "Server 1",
    val quality: String = "720p",
    val url: String = ""
)
