/*
 * Holds one hero entry whose actionType, defaulting to "drama", sits beside drama, movie,
 * external-link and folder targets.
 */
package com.evlatra.app.network

/**
 * Position defaults to Long.MAX_VALUE and enabled to true.
 */
data class ApiHero(
    val title: String = "",
    val subtitle: String = "",
    val imageUrl: String = "",
    val posterUrl: String = "",
    val dramaId: String = "",
    val movieId: String = "",
    val actionType: String = "drama",
    val externalUrl: String = "",
    val folderName: String = "",
    val position: Long = Long.MAX_VALUE,
    val enabled: Boolean = true
)
