/*
 * Turns JSON responses fetched through ApiClient into Drama, Episode, link, category, hero and
 * download-notice objects. The private helpers at the top accept several alternative key names and
 * fall back to defaults, and the fromJson and parse functions build every model with them. Each
 * public suspend function wraps its request in runCatching: any failure other than coroutine
 * cancellation becomes an empty list or a default object, while cancellation is rethrown. The
 * type, folder, category and search lookups all call getAllDramas and filter the result on the
 * client, matching without regard to case; an empty search query matches every title.
 */
package com.evlatra.app.data.repository

import com.evlatra.app.data.model.Category
import com.evlatra.app.data.model.DownloadNoticeConfig
import com.evlatra.app.data.model.DownloadOption
import com.evlatra.app.data.model.Drama
import com.evlatra.app.data.model.Episode
import com.evlatra.app.data.model.HeroSettings
import com.evlatra.app.data.model.PlayServer
import com.evlatra.app.network.ApiClient
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads dramas, episodes, links and app settings from the backend API via [ApiClient].
 */
class DramaRepository {

    // ---- JSON helpers: the first key that is present and non-null wins, else the default ----
    private fun str(obj: JSONObject, keys: Array<String>, default: String = "") = keys.firstNotNullOfOrNull { if (obj.has(it) && !obj.isNull(it)) obj.optString(it, default) else null } ?: default
    /**
     * The first present, non-null key decides the result even when its value cannot be parsed, and
     * later keys are not tried: for {"number":"x","episodeNumber":3} with default 1 the result is
     * 1, not 3.
     */
    private fun int(obj: JSONObject, keys: Array<String>, default: Int = 0) = keys.firstNotNullOfOrNull { if (obj.has(it) && !obj.isNull(it)) obj.optInt(it, default) else null } ?: default
    private fun long(obj: JSONObject, keys: Array<String>, default: Long = 0L) = keys.firstNotNullOfOrNull { if (obj.has(it) && !obj.isNull(it)) obj.optLong(it, default) else null } ?: default
    private fun bool(obj: JSONObject, keys: Array<String>, default: Boolean = false) = keys.firstNotNullOfOrNull { if (obj.has(it) && !obj.isNull(it)) obj.optBoolean(it, default) else null } ?: default
    /**
     * Accepts either a JSON array or a comma-separated string, so "a, b,,c" becomes [a, b, c];
     * blank items are dropped in both forms.
     */
    private fun stringList(obj: JSONObject, vararg keys: String): List<String> {
        for (k in keys) {
            // A key holding JSON null yields JSONObject.NULL, which is neither an array nor a
            // string, so the else branch moves on to the next key.
            val v = obj.opt(k) ?: continue
            return when (v) {
                is JSONArray -> (0 until v.length()).mapNotNull { v.optString(it).takeIf { s -> s.isNotBlank() } }
                is String -> v.split(",").map { it.trim() }.filter { it.isNotBlank() }
                else -> continue
            }
        }
        // Reached when no key holds an array or a string.
        return emptyList()
    }

    /**
     * status defaults to true, so a drama sent without a status or active flag still passes the
     * active filter in getAllDramas; seasons defaults to 1 and episodes to 0.
     */
    private fun dramaFromJson(o: JSONObject) = Drama(
        id = str(o, arrayOf("id", "dramaId")),
        title = str(o, arrayOf("title", "name")),
        description = str(o, arrayOf("description")),
        type = str(o, arrayOf("type")),
        folders = stringList(o, "folders", "folderIds"),
        homeCategories = stringList(o, "home_categories", "homeCategories", "homeCategoryIds"),
        seasons = int(o, arrayOf("seasons"), 1),
        episodes = int(o, arrayOf("episodes"), 0),
        badge = str(o, arrayOf("badge")),
        dubbing = str(o, arrayOf("dubbing")),
        poster = str(o, arrayOf("poster", "posterUrl", "image")),
        heroVideo = str(o, arrayOf("heroVideo", "heroVideoUrl")),
        createdAt = str(o, arrayOf("createdAt")),
        status = bool(o, arrayOf("status", "active"), true),
        position = long(o, arrayOf("position", "sort"), 0L),
    )

    /**
     * number and episodeNumber read the same keys, so they always hold the same value; the default title uses
     * it too, giving "Episode 1" when no number is sent.
     */
    private fun episodeFromJson(o: JSONObject) = Episode(
        id = str(o, arrayOf("id", "episodeId")),
        dramaId = str(o, arrayOf("dramaId", "drama_id")),
        season = int(o, arrayOf("season"), 1),
        number = int(o, arrayOf("number", "episodeNumber"), 1),
        episodeNumber = int(o, arrayOf("number", "episodeNumber"), 1),
        title = str(o, arrayOf("title"), "Episode ${int(o, arrayOf("number", "episodeNumber"), 1)}"),
        duration = str(o, arrayOf("duration"), "45 min"),
        thumbnail = str(o, arrayOf("thumbnail", "thumb")),
        playServers = parseServers(o.optJSONArray("playServers") ?: o.optJSONArray("servers")),
        downloadLinks = parseDownloads(o.optJSONArray("downloadLinks") ?: o.optJSONArray("downloads")),
        downloadEnabled = bool(o, arrayOf("downloadEnabled"), true),
        downloadAccess = str(o, arrayOf("downloadAccess", "requiredDownloadPlan"), "inherit"),
        allowGalleryDownload = bool(o, arrayOf("allowGalleryDownload"), false),
        visibility = str(o, arrayOf("visibility"), "published"),
        publishedAt = long(o, arrayOf("publishedAt"), 0L),
        latestRank = long(o, arrayOf("latestRank"), 0L),
        createdAt = str(o, arrayOf("createdAt")),
        updatedAt = long(o, arrayOf("updatedAt"), 0L),
    )

    /**
     * Entries that are not objects, or that have no usable url, are dropped; label, name and
     * quality fall back to fixed defaults when missing.
     */
    private fun parseServers(arr: JSONArray?): List<PlayServer> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // isNull is also true for a missing key, so a missing or null url becomes "" and the
            // blank check drops the entry.
            val url = if (o.isNull("url")) "" else o.optString("url"); if (url.isBlank()) null
            else PlayServer(o.optString("label", "01"), o.optString("name", "Server 1"), o.optString("quality", "720p"), url)
        }
    }

    private fun parseDownloads(arr: JSONArray?): List<DownloadOption> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Same url rule as parseServers; a missing label defaults to "360p" and a missing size
            // to "".
            val url = if (o.isNull("url")) "" else o.optString("url"); if (url.isBlank()) null
            else DownloadOption(o.optString("label", "360p"), o.optString("size", ""), url)
        }
    }

    // ---- Access level ----
    suspend fun getUserAccessLevel(): String = "free"

    /**
     * Case-sensitive comparison: only the exact string "premium" counts.
     */
    suspend fun isPremiumUser(): Boolean = getUserAccessLevel() == "premium"

    // ---- Dramas ----
    suspend fun getAllDramas(): List<Drama> = runCatching {
        // Non-object items are skipped and inactive dramas removed. sortedBy is stable, so dramas
        // with equal position keep the order the server sent.
        val arr = ApiClient.arrayFrom(ApiClient.get("list_dramas"))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::dramaFromJson) }
            .filter { it.status }.sortedBy { it.position }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())

    /**
     * Each of these lookups runs getAllDramas again, repeating the list_dramas call and its
     * filtering every time.
     */
    suspend fun getDramasByType(type: String): List<Drama> =
        getAllDramas().filter { it.type.equals(type, ignoreCase = true) }

    suspend fun getDramasByFolder(folder: String): List<Drama> =
        getAllDramas().filter { d -> d.folders.any { it.equals(folder, ignoreCase = true) } }

    suspend fun getDramasByHomeCategory(categoryId: String): List<Drama> =
        getAllDramas().filter { d -> d.homeCategories.any { it.equals(categoryId, ignoreCase = true) } }

    // ---- Episodes ----
    suspend fun getEpisodes(dramaId: String, season: Int): List<Episode> = runCatching {
        // The season goes to the server as a string and is not rechecked here; the returned list
        // is only filtered by visibility.
        val params = mapOf("dramaId" to dramaId, "season" to season.toString())
        // Ties are broken by season, then number, then lowercased title, then id. Two season-1
        // episodes both numbered 3 and titled "b" and "A" come out as "A" then "b".
        val arr = ApiClient.arrayFrom(ApiClient.get("list_episodes", params))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::episodeFromJson) }
            .filter { it.visibility == "published" }
            .sortedWith(compareBy({ it.season }, { it.number }, { it.title.lowercase() }, { it.id }))
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())

    /** Load play/download links for one episode. */
    suspend fun getEpisodeLinks(episodeId: String): Pair<List<PlayServer>, List<DownloadOption>> = runCatching {
        // The links sit under "data". A response without it is treated as an empty object, giving
        // two empty lists, the same result as a failed request.
        val o = ApiClient.get("episode_links", mapOf("episodeId" to episodeId)).optJSONObject("data") ?: JSONObject()
        parseServers(o.optJSONArray("playServers") ?: o.optJSONArray("servers")) to
            parseDownloads(o.optJSONArray("downloadLinks") ?: o.optJSONArray("downloads"))
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList<PlayServer>() to emptyList())

    // ---- Download notice config ----
    suspend fun getDownloadNoticeConfig(): DownloadNoticeConfig {
        return runCatching {
            // Each field falls back to its literal default here when its key is absent from
            // "data".
            val o = ApiClient.get("download_notice").optJSONObject("data") ?: JSONObject()
            // On failure the no-argument DownloadNoticeConfig() is returned instead, so its
            // constructor defaults apply, not the fallbacks written below.
            DownloadNoticeConfig(
                enabled = o.optBoolean("enabled", true),
                title = o.optString("title", "Download Unavailable"),
                message = o.optString("message", "Is episode ka download abhi available nahi hai."),
                whatsappButtonText = o.optString("whatsappButtonText", "WhatsApp Karein"),
                whatsappNumber = o.optString("whatsappNumber", ""),
                closeButtonText = o.optString("closeButtonText", "Close"),
                icon = o.optString("icon", "⬇️"),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(DownloadNoticeConfig())
    }

    // ---- Categories (folders) ----
    suspend fun getCategories(): List<Category> = runCatching {
        val arr = ApiClient.arrayFrom(ApiClient.get("list_folders"))
        // Entries that are not objects are skipped; a folder missing id, name or description gets
        // "" for that field.
        val cats = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Category(str(o, arrayOf("id")), str(o, arrayOf("name")), str(o, arrayOf("description")))
        }
        // Both an empty server list and a failed request fall back to the same four built-in
        // categories.
        cats.ifEmpty { defaultCategories() }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(defaultCategories())

    /**
     * Fixed ids "1" to "4", each with an empty description.
     */
    private fun defaultCategories() = listOf(
        Category("1", "Urdu Dubbed", ""), Category("2", "Historical", ""),
        Category("3", "Featured", ""), Category("4", "Latest", ""),
    )

    // ---- Hero -------------------------------------------------------------
    suspend fun getHeroSettings(): HeroSettings = runCatching {
        // Hero fields are read from "data"; a missing "data" object gives the same title and meta
        // as the failure default below, with an empty url.
        val o = ApiClient.get("hero_settings").optJSONObject("data") ?: JSONObject()
        HeroSettings(o.optString("title", "Ertugrul Ghazi"), o.optString("meta", "Urdu Dubbing • Season 5"), o.optString("url", ""))
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(HeroSettings("Ertugrul Ghazi", "Urdu Dubbing • Season 5", ""))

    // ---- Search (client-side) ------------------------
    suspend fun searchDramas(query: String): List<Drama> =
        getAllDramas().filter { it.title.contains(query, ignoreCase = true) }
}
