package com.evlatra.ui.home

import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiDrama

/**
 * Backend'dan dramalar: bo'sh sarlavhalilar tashlanadi,
 * qolganlari `position` bo'yicha tartiblanadi.
 */
suspend fun fetchDramas(): List<ApiDrama> = try {
    // Blank titles are dropped before sorting; any failure, including during filtering, returns an
    // empty list.
    ApiContent.dramas()
        .filter { it.title.isNotBlank() }
        .sortedBy { it.position }
} catch (_: Throwable) { emptyList() }
