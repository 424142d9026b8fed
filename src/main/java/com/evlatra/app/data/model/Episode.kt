/*
 * Holds one episode's data, including its play servers and download options, as an immutable value
 * in which every field has a default.
 */
package com.evlatra.app.data.model

/**
 * Because every parameter has a default, a no-argument constructor exists, and number and
 * episodeNumber are separate fields that nothing here keeps equal.
 */
data class Episode(
    val id: String = "",
    val dramaId: String = "",
    val season: Int = 1,
    val number: Int = 1,
    val episodeNumber: Int = 1,
    val title: String = "",
    val duration: String = "45 min",
    val thumbnail: String = "",
    val playServers: List<PlayServer> = emptyList(),
    val downloadLinks: List<DownloadOption> = emptyList(),
    val downloadEnabled: Boolean = true,
    val downloadAccess: String = "inherit",
    val allowGalleryDownload: Boolean = false,
    val visibility: String = "published",
    val publishedAt: Long = 0,
    val latestRank: Long = 0,
    val createdAt: String = "",
    val updatedAt: Long = 0
)
