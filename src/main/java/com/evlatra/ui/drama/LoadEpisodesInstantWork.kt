/*
 * Fetches one season's episodes through the list_episodes API call, then filters, converts and
 * sorts them. It stores the list in allEpisodes before showing it and warming the episode link
 * cache. It must run inside a coroutine.
 */
package com.evlatra.ui.drama

import com.evlatra.app.BuildConfig

internal suspend fun DramaDetailActivity.loadEpisodesForPremium(season: Int, isPremium: Boolean) {
    val dataArr = DramaDetailActivity.Api.getDataArray(
        "list_episodes",
        mapOf("dramaId" to dramaId, "season" to season.toString())
    )
    // Keep only published episodes this app version is allowed to show
    var list = dataArr.toJsonObjects()
        .filter {
            // A missing status key counts as published and a missing minimum version as 1, so
            // records without those keys are kept.
            it.optBoolAny(true, "status", "isPublished") &&
                it.optLongAny(1L, "minVersionCode", "minimumVersionCode") <= BuildConfig.VERSION_CODE
        }
        .map { it.toEpisodeUi(season) }
        .sortedWith(EpisodeNumberComparator())

    // Non-premium users get only the first 40 episodes in sorted order; for example, 55 episodes
    // become 40.
    if (!isPremium) list = list.take(40)
    allEpisodes = list
    showEpisodesResult(list)
    warmEpisodeLinksCache(list)
}
