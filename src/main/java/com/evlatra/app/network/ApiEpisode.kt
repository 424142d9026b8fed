/*
 * Holds one episode record for the network layer, tied to its drama by dramaId and carrying
 * playback, download and listing settings.
 */
package com.evlatra.app.network

/**
 * All properties have defaults, so Kotlin also emits a no-argument constructor.
 */
data class ApiEpisode(
    val id: String = "",
    val dramaId: String = "",
    val dramaTitle: String = "",
    val title: String = "",
    val number: Int = 1,
    val episodeNumber: Int = 1,
    val season: Int = 1,
    val thumbnail: String = "",
    val duration: String = "",
    val playUrl: String = "",
    val downloadUrl: String = "",
    val badge: String = "",
    val subtitleSource: String = "",
    val downloadAccess: String = "inherit",
    val downloadEnabled: Boolean = true,
    val allowGalleryDownload: Boolean = false,
    val visibility: String = "published",
    val minVersionCode: Long = 1L,
    val latestRank: Long = 0L,
    val publishedAt: Long = 0L,
    val showInLatest: Boolean = true
)
