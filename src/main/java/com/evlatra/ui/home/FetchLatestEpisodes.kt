/*
 * Requests recent episodes from the backend; any Throwable thrown during the call yields an empty
 * list.
 */
package com.evlatra.ui.home

import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiEpisode

/** Backend'dan oxirgi qo'shilgan 15 ta epizod. */
suspend fun fetchLatestEpisodes(): List<ApiEpisode> = try {
    ApiContent.latestEpisodes(15)
} catch (_: Throwable) { emptyList() }
