/*
 * Fills the activity's in-memory episode link cache one episode after another, suspending on each
 * API fetch. Episodes that already carry play servers are stored as given, cached ones are
 * skipped, and the rest are fetched and stored only if links came back.
 */
package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.Api
import com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi

internal suspend fun DramaDetailActivity.warmEpisodeLinksCache(episodes: Set<EpisodeUi>) {
        episodes.forEach { episode ->
            if (episode.id.isBlank()) return@forEach

            // Sudah membawa links dari list episode → simpan langsung.
            if (episode.playServers.isNotEmpty()) {
                episodeLinkMemoryCache[episode.id] = episode
                return@forEach
            }

            // This check is reached only for episodes without servers. A fetch that returned no
            // links was never cached, so such episodes are requested again on every call.
            if (episodeLinkMemoryCache.containsKey(episode.id)) return@forEach

            // Ambil links episode dari API, simpan ke cache hanya jika ada server atau link download.
            val linksJson = Api.getDataObject(
                "episode_links",
                mapOf("episodeId" to episode.id, "episode_id" to episode.id)
            )
            // Every other field is kept as it was. Both flags keep the episode's current value
            // when neither key is in the response.
            val linked = episode.copy(
                playServers = parseServersFromJson(linksJson),
                downloadLinks = parseDownloadsFromJson(linksJson),
                downloadEnabled = linksJson.optBoolAny(episode.downloadEnabled, "downloadEnabled", "download_enabled"),
                allowGalleryDownload = linksJson.optBoolAny(episode.allowGalleryDownload, "allowGalleryDownload", "allow_gallery_download")
            )
            if (linked.playServers.isNotEmpty() || linked.downloadLinks.isNotEmpty()) {
                episodeLinkMemoryCache[episode.id] = linked
            }
        }
    }
