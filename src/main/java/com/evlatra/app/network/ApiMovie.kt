/*
 * Holds one movie's display, playback and download fields; every property has a default, so an
 * instance can be built from partial data.
 */
package com.evlatra.app.network

/**
 * An unset position defaults to Long.MAX_VALUE, and downloads default to enabled with "premium"
 * access.
 */
data class ApiMovie(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val poster: String = "",
    val thumbnail: String = "",
    val duration: String = "",
    val position: Long = Long.MAX_VALUE,
    val playUrl: String = "",
    val downloadUrl: String = "",
    val badge: String = "",
    val backdrop: String = "",
    val genre: String = "",
    val language: String = "",
    val year: String = "",
    val downloadEnabled: Boolean = true,
    val downloadAccess: String = "premium",
    val allowGalleryDownload: Boolean = false,
    val minVersionCode: Long = 1
)
