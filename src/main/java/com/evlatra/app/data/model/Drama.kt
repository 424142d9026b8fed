/*
 * Describes one title and its listing data. Any field left out takes its default, so a sparse
 * record gets 1 season, 30 episodes, status true and position 0.
 */
package com.evlatra.app.data.model

data class Drama(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val type: String = "",
    val folders: List<String> = emptyList(),
    val homeCategories: List<String> = emptyList(),
    val seasons: Int = 1,
    val episodes: Int = 30,
    val badge: String = "",
    val dubbing: String = "",
    val poster: String = "",
    val heroVideo: String = "",
    val createdAt: String = "",
    val status: Boolean = true,
    val position: Long = 0L
)
