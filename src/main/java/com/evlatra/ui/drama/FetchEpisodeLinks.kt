package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.Api
import com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi

internal suspend fun resolveEpisodeLinks(
        ep: EpisodeUi,
        activity: DramaDetailActivity,
        epIndex: Int,
        onReady: (EpisodeUi) -> Unit
    ) {
        val data = Api.getDataObject(
            "episode_links",
            mapOf("episodeId" to ep.id, "episode_id" to ep.id)
        )
        // Missing download flags keep the episode's current values rather than resetting to false.
        val resolved = ep.copy(
            playServers = activity.parseServersFromJson(data),
            downloadLinks = activity.parseDownloadsFromJson(data),
            downloadEnabled = data.optBoolAny(ep.downloadEnabled, "downloadEnabled", "download_enabled"),
            allowGalleryDownload = data.optBoolAny(ep.allowGalleryDownload, "allowGalleryDownload", "allow_gallery_download")
        )
        // Memory-only cache
        activity.episodeLinkMemoryCache[ep.id] = resolved
        // The episode is looked up by id because the list may have changed while the request ran;
        // if the id is gone, no row is replaced.
        val idx = activity.allEpisodes.indexOfFirst { it.id == ep.id }
        if (idx in activity.allEpisodes.indices) {
            // The list is replaced with a copy, not mutated, before the adapter is notified of
            // that one row.
            activity.allEpisodes = activity.allEpisodes.toMutableList().apply { this[idx] = resolved }
            activity.episodesAdapter?.notifyItemChanged(idx)
        }
        onReady(resolved)
    }
