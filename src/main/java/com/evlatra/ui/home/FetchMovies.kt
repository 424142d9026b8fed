package com.evlatra.ui.home

import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiMovie

/** Backend'dan filmlar: bo'sh sarlavhalilar tashlanadi,
 *  qolganlari `position` bo'yicha tartiblanadi. */
suspend fun fetchMovies(): List<ApiMovie> = try {
    // Blank titles are dropped before sorting by position; any failure returns an empty list.
    ApiContent.movies()
        .filter { it.title.isNotBlank() }
        .sortedBy { it.position }
} catch (_: Throwable) { emptyList() }
