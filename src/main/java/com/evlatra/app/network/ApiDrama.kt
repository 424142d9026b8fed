/*
 * Describes one drama record from the network layer, with every field given a default so that a
 * missing value becomes an empty string, an empty collection, or the listed number.
 */
package com.evlatra.app.network

/**
 * The position default is Long.MAX_VALUE, the largest Long, so it is greater than any position
 * that is actually set.
 */
data class ApiDrama(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val poster: String = "",
    val badge: String = "",
    val dubbing: String = "",
    val seasons: Int = 1,
    val episodes: Int = 0,
    val position: Long = Long.MAX_VALUE,
    val type: String = "",
    val genre: String = "",
    val year: String = "",
    val freeEpisodeCount: Int = 1,
    val minVersionCode: Long = 1,
    val homeCategories: List<String> = emptyList(),
    val homeCategoryIds: List<String> = emptyList(),
    val folders: List<String> = emptyList(),
    val folderIds: List<String> = emptyList(),
    val homeCategoryOrders: Map<String, Long> = emptyMap(),
    val folderOrders: Map<String, Long> = emptyMap()
)
