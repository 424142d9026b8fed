/*
 * Fetches content lists from ApiClient, caches the raw responses, and turns loosely shaped JSON
 * into drama, episode, movie, folder, home-category and hero models. Each public list call goes
 * through cachedGet, which tries a 10-second in-memory cache, then the network, then a disk copy
 * up to an hour old. The result is unpacked by ApiClient.arrayFrom and toJsonObjects, then mapped
 * item by item and filtered and sorted. The mappers flatten a nested "data" object and read each
 * field from whichever of several key spellings is present. The memory map and one
 * SharedPreferences file are the shared state, and clearOldHeavyApiCaches empties both.
 */
package com.evlatra.app.network

import android.content.Context
import android.content.SharedPreferences
import com.evlatra.app.EvlaTraApp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object ApiContent {
    /**
     * How long a memory entry may be served without a network call; it is compared against the
     * time stored with each responseCache value.
     */
    private const val MEMORY_CACHE_MS = 10_000L

    /**
     * Maximum age of a disk copy used when a fresh response is not successful: one hour, or
     * 3,600,000 ms.
     */
    private const val OFFLINE_FALLBACK_MS = 60L * 60L * 1000L

    /**
     * Maps a cache key to the pair (store time in ms, response JSON text); a string is kept so
     * each hit can be parsed into a new object.
     */
    private val responseCache = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * The SupervisorJob keeps this scope usable after a child fails, so later primeEssentialCaches
     * calls still launch; the work runs on the IO dispatcher.
     */
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Params are sorted so that call order does not change the key. For example, dramaId=7 and
     * drama_id=7 give "list_episodes?dramaId=7&drama_id=7", and empty params give
     * "list_episodes?".
     */
    private fun cacheKey(action: String, params: Map<String, String>): String =
        action + "?" + params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

    /**
     * Only these list actions get a disk copy and offline fallback; episode_links responses live
     * only in memory.
     */
    private fun diskFallbackAllowed(action: String): Boolean {
        return action in setOf(
            "list_home_categories",
            "list_dramas",
            "list_movies",
            "list_folders",
            "latest_episodes",
            "list_episodes",
            "hero_settings"
        )
    }

    /**
     * Any exception while obtaining the preferences yields null, which turns disk reads and writes
     * into no-ops instead of failing the request.
     */
    private fun diskPrefs(): SharedPreferences? = runCatching {
        EvlaTraApp.instance.getSharedPreferences("seljuk_api_disk_cache", Context.MODE_PRIVATE)
    }.getOrNull()

    /**
     * Returns null when nothing was saved, the body is blank, the copy is older than maxAgeMs, or
     * the text is not a JSON object. A copy saved 61 minutes ago fails a 60-minute limit.
     */
    private fun readDiskCache(key: String, maxAgeMs: Long): JSONObject? {
        val prefs = diskPrefs() ?: return null
        val timeKey = key + "_time"
        val bodyKey = key + "_body"
        // A missing time reads as 0, which the check below treats the same as no entry.
        val savedAt = prefs.getLong(timeKey, 0L)
        val raw = prefs.getString(bodyKey, null).orEmpty()
        if (savedAt <= 0L || raw.isBlank()) return null
        if (System.currentTimeMillis() - savedAt > maxAgeMs) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Body and time are stored under two keys derived from the same cache key, so readDiskCache
     * can check the age before parsing. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private fun writeDiskCache(key: String, body: String) {
        val prefs = diskPrefs() ?: return
        prefs.edit()
            .putLong(key + "_time", System.currentTimeMillis())
            .putString(key + "_body", body)
            .apply()
    }

    /**
     * Clears every entry in the disk cache file, not only the keys written here, along with all
     * memory entries.
     */
    fun clearOldHeavyApiCaches() {
        responseCache.clear()
        runCatching { diskPrefs()?.edit()?.clear()?.apply() }
    }

    /**
     * Always returns some JSON object: a recent memory copy, the fresh response, a disk copy, or
     * the unsuccessful fresh response as a last resort.
     */
    internal suspend fun cachedGet(action: String, params: Map<String, String> = emptyMap()): JSONObject {
        val key = cacheKey(action, params)
        val now = System.currentTimeMillis()
        // A hit is parsed again from text, so callers that change the returned object never alter
        // the cached copy.
        responseCache[key]?.let { (time, cached) ->
            if (now - time < MEMORY_CACHE_MS) return JSONObject(cached)
        }

        val fresh = ApiClient.get(action, params)
        // Success when either flag is true, or when neither key exists. For example,
        // {"success":false,"ok":true} and {"data":[]} count as success, while {"success":false}
        // does not.
        val success = fresh.optBoolean("success", false) || fresh.optBoolean("ok", false) || (!fresh.has("success") && !fresh.has("ok"))
        if (success) {
            val raw = fresh.toString()
            // The time is read after the network call, so the 10-second window starts when the
            // response arrived rather than when the request began.
            responseCache[key] = System.currentTimeMillis() to raw
            if (diskFallbackAllowed(action)) writeDiskCache(key, raw)
            return fresh
        }

        // An unsuccessful response is not cached, so the next call reaches the network again.
        if (diskFallbackAllowed(action)) {
            val disk = readDiskCache(key, OFFLINE_FALLBACK_MS)
            if (disk != null) return disk
        }
        return fresh
    }

    /**
     * Fire-and-forget warm-up of five lists; each call fills the same cache keys that later screen
     * loads use. Every call is wrapped in runCatching, so one failure neither cancels its siblings
     * nor escapes the launch. episodes("") warms the key whose drama id params are empty.
     */
    fun primeEssentialCaches() {
        refreshScope.launch {
            coroutineScope {
                listOf(
                    async { runCatching { dramas() } },
                    async { runCatching { episodes("") } },
                    async { runCatching { movies() } },
                    async { runCatching { folders() } },
                    async { runCatching { heroItems() } }
                ).awaitAll()
            }
        }
    }

    /**
     * The first key that is present and non-null wins even if its value is blank. For example,
     * {"title":"","name":"X"} gives "" and the fallback is not used.
     */
    private fun JSONObject.optStr(keys: Array<String>, fallback: String = ""): String {
        for (key in keys) {
            if (has(key) && !isNull(key)) return optString(key, fallback).trim()
        }
        return fallback
    }

    /**
     * Inside this extension the member JSONObject.optInt(String, Int) is the one called. It
     * converts numeric strings such as "5" and returns the fallback for text that is not a number.
     */
    private fun JSONObject.optInt(keys: Array<String>, fallback: Int = 0): Int {
        for (key in keys) {
            if (has(key) && !isNull(key)) return optInt(key, fallback)
        }
        return fallback
    }

    private fun JSONObject.optLong(keys: Array<String>, fallback: Long = 0L): Long {
        for (key in keys) {
            if (has(key) && !isNull(key)) return optLong(key, fallback)
        }
        return fallback
    }

    /**
     * A number counts as true when its integer part is non-zero, so 2 gives true and 0.5 gives
     * false. Unrecognised strings such as "maybe" give the fallback.
     */
    private fun JSONObject.optBool(keys: Array<String>, fallback: Boolean = true): Boolean {
        // يُعتمد أول مفتاح موجود فقط.
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                return when (val value = opt(key)) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> when (value.trim().lowercase()) {
                        "1", "true", "yes", "on", "enabled", "active", "published" -> true
                        "0", "false", "no", "off", "disabled", "inactive", "hidden", "draft" -> false
                        else -> fallback
                    }
                    else -> fallback
                }
            }
        }
        return fallback
    }

    /**
     * Accepts "data" as an object or as JSON text; anything else, including unparseable text,
     * becomes an empty object.
     */
    private fun JSONObject.dataObject(): JSONObject {
        return when (val data = opt("data")) {
            is JSONObject -> data
            is String -> runCatching { JSONObject(data) }.getOrDefault(JSONObject())
            else -> JSONObject()
        }
    }

    /**
     * Top-level keys override same-named keys inside "data", and "data" itself is dropped. For
     * example, {"data":{"id":"a","title":"x"},"title":"y"} becomes {"id":"a","title":"y"}.
     */
    private fun JSONObject.withDataMerged(): JSONObject {
        val merged = JSONObject(dataObject().toString())
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (key != "data") merged.put(key, opt(key))
        }
        return merged
    }

    private fun parseArrayMaybeText(value: Any?): JSONArray? {
        return when (value) {
            is JSONArray -> value
            is String -> runCatching { JSONArray(value) }.getOrNull()
            else -> null
        }
    }

    /**
     * A key whose value cannot be read as an array does not stop the search, and the next key is
     * tried.
     */
    private fun JSONObject.arrayAny(vararg keys: String): JSONArray? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                parseArrayMaybeText(opt(key))?.let { return it }
            }
        }
        return null
    }

    /**
     * Objects contribute their "id", or their "name" only when "id" is absent; other items use
     * their text form. Blanks are dropped and distinct() keeps the first occurrence. For example,
     * ["a",{"name":"b"},"a"," "] gives [a, b].
     */
    private fun JSONObject.stringList(vararg keys: String): List<String> {
        val arr = arrayAny(*keys) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            val value = when (item) {
                is JSONObject -> item.optString("id", item.optString("name", "")).trim()
                else -> item?.toString()?.trim().orEmpty()
            }
            if (value.isNotBlank()) out.add(value)
        }
        return out.distinct()
    }

    /**
     * Only the first key that holds an object, or text parsing to one, is used. Values that are
     * not numeric become Long.MAX_VALUE, which sorts them after any real order.
     */
    private fun JSONObject.longMap(vararg keys: String): Map<String, Long> {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val obj = when (val item = opt(key)) {
                is JSONObject -> item
                is String -> runCatching { JSONObject(item) }.getOrNull()
                else -> null
            } ?: continue
            val map = linkedMapOf<String, Long>()
            val iterator = obj.keys()
            while (iterator.hasNext()) {
                val id = iterator.next()
                map[id] = obj.optLong(id, Long.MAX_VALUE)
            }
            return map
        }
        return emptyMap()
    }

    /**
     * Non-object entries and entries with a blank "url" are skipped; the result is "" when none
     * qualifies.
     */
    private fun firstUrl(arr: JSONArray?): String {
        if (arr == null) return ""
        for (i in 0 until arr.length()) {
            val url = arr.optJSONObject(i)?.optString("url", "")?.trim().orEmpty()
            if (url.isNotBlank()) return url
        }
        return ""
    }

    /**
     * Seasons and freeEpisodeCount are clamped to at least 1. A missing position becomes
     * Long.MAX_VALUE, so unpositioned dramas sort after positioned ones.
     */
    fun drama(raw: JSONObject): ApiDrama {
        val obj = raw.withDataMerged()
        val categories = obj.stringList("home_categories", "homeCategories", "categories", "categoryNames")
        val categoryIds = obj.stringList("homeCategoryIds", "home_category_ids", "home_categories_ids")
        val folders = obj.stringList("folders", "folderNames")
        val folderIds = obj.stringList("folderIds", "folder_ids")
        return ApiDrama(
            id = obj.optStr(arrayOf("id", "dramaId", "drama_id")),
            title = obj.optStr(arrayOf("title", "name")),
            description = obj.optStr(arrayOf("description", "desc")),
            poster = obj.optStr(arrayOf("poster", "posterUrl", "image", "imageUrl", "thumbnail")),
            badge = obj.optStr(arrayOf("badge")),
            dubbing = obj.optStr(arrayOf("dubbing", "language")),
            seasons = obj.optInt(arrayOf("seasons", "totalSeasons"), 1).coerceAtLeast(1),
            episodes = obj.optInt(arrayOf("episodes", "totalEpisodes", "episode_count"), 0),
            position = obj.optLong(arrayOf("position", "seriesPosition", "sort"), Long.MAX_VALUE),
            type = obj.optStr(arrayOf("type")),
            genre = obj.optStr(arrayOf("genre")).ifBlank { obj.stringList("genres").firstOrNull().orEmpty() },
            year = obj.optStr(arrayOf("year")),
            freeEpisodeCount = obj.optInt(arrayOf("freeEpisodeCount", "free_episode_count"), 1).coerceAtLeast(1),
            minVersionCode = obj.optLong(arrayOf("minVersionCode", "minimumVersionCode"), 1L),
            homeCategories = categories,
            homeCategoryIds = categoryIds,
            folders = folders,
            folderIds = folderIds,
            homeCategoryOrders = obj.longMap("homeCategoryOrders", "home_category_orders"),
            folderOrders = obj.longMap("folderOrders", "folder_orders")
        )
    }

    /**
     * A server list takes priority over a direct URL field: the first non-blank url in playServers
     * wins over playUrl. The visibility fallback comes from status: a status of "draft" or 0 gives
     * "hidden". An explicit empty title stays empty rather than becoming "Episode N".
     */
    fun episode(raw: JSONObject): ApiEpisode {
        val obj = raw.withDataMerged()
        val playServers = obj.arrayAny("playServers", "play_servers", "servers")
        val downloadLinks = obj.arrayAny("downloadLinks", "download_links", "downloads")
        // The same clamped number fills both number and episodeNumber, and the default title, e.g. a
        // missing number gives "Episode 1".
        val epNumber = obj.optInt(arrayOf("number", "episodeNumber", "episode_number"), 1).coerceAtLeast(1)
        return ApiEpisode(
            id = obj.optStr(arrayOf("id", "episodeId", "episode_id")),
            dramaId = obj.optStr(arrayOf("dramaId", "drama_id")),
            dramaTitle = obj.optStr(arrayOf("dramaTitle", "dramaName", "drama_name")),
            title = obj.optStr(arrayOf("title"), "Episode ${epNumber}"),
            number = epNumber,
            episodeNumber = epNumber,
            season = obj.optInt(arrayOf("season", "season_number"), 1).coerceAtLeast(1),
            thumbnail = obj.optStr(arrayOf("thumbnail", "thumb", "image", "poster")),
            duration = obj.optStr(arrayOf("duration"), ""),
            playUrl = firstUrl(playServers).ifBlank { obj.optStr(arrayOf("playUrl", "play_url", "url")) },
            downloadUrl = firstUrl(downloadLinks).ifBlank { obj.optStr(arrayOf("downloadUrl", "download_url")) },
            badge = obj.optStr(arrayOf("badge")),
            subtitleSource = obj.optStr(arrayOf("subtitleSource", "subtitle_source")),
            downloadAccess = obj.optStr(arrayOf("downloadAccess", "requiredDownloadPlan", "download_access"), "inherit"),
            downloadEnabled = obj.optBool(arrayOf("downloadEnabled", "download_enabled"), true),
            allowGalleryDownload = obj.optBool(arrayOf("allowGalleryDownload", "allow_gallery_download"), false),
            visibility = obj.optStr(arrayOf("visibility"), if (obj.optBool(arrayOf("status", "isPublished"), true)) "published" else "hidden"),
            minVersionCode = obj.optLong(arrayOf("minVersionCode", "minimumVersionCode"), 1L),
            latestRank = obj.optLong(arrayOf("latestRank", "latest_rank", "publishedAt", "published_at", "updatedAt"), 0L),
            publishedAt = obj.optLong(arrayOf("publishedAt", "published_at", "createdAt"), 0L),
            showInLatest = obj.optBool(arrayOf("showInLatest", "show_in_latest"), true)
        )
    }

    /**
     * Unlike episodes, a movie with no download access value defaults to "premium". A missing
     * backdrop reuses the first poster-like field.
     */
    fun movie(raw: JSONObject): ApiMovie {
        val obj = raw.withDataMerged()
        val playServers = obj.arrayAny("playServers", "play_servers", "servers")
        val downloadLinks = obj.arrayAny("downloadLinks", "download_links", "downloads")
        return ApiMovie(
            id = obj.optStr(arrayOf("id", "movieId", "movie_id")),
            title = obj.optStr(arrayOf("title", "name")),
            description = obj.optStr(arrayOf("description", "desc")),
            poster = obj.optStr(arrayOf("poster", "posterUrl", "image", "imageUrl")),
            thumbnail = obj.optStr(arrayOf("thumbnail", "thumb")),
            duration = obj.optStr(arrayOf("duration")),
            position = obj.optLong(arrayOf("position", "sort"), Long.MAX_VALUE),
            playUrl = firstUrl(playServers).ifBlank { obj.optStr(arrayOf("playUrl", "play_url", "url")) },
            downloadUrl = firstUrl(downloadLinks).ifBlank { obj.optStr(arrayOf("downloadUrl", "download_url")) },
            badge = obj.optStr(arrayOf("badge")),
            backdrop = obj.optStr(arrayOf("backdrop", "backdropUrl")).ifBlank { obj.optStr(arrayOf("poster", "posterUrl", "image", "imageUrl")) },
            genre = obj.optStr(arrayOf("genre")),
            language = obj.optStr(arrayOf("language", "dubbing")),
            year = obj.optStr(arrayOf("year")),
            downloadEnabled = obj.optBool(arrayOf("downloadEnabled", "download_enabled"), true),
            downloadAccess = obj.optStr(arrayOf("downloadAccess", "requiredDownloadPlan"), "premium"),
            allowGalleryDownload = obj.optBool(arrayOf("allowGalleryDownload", "allow_gallery_download"), false),
            minVersionCode = obj.optLong(arrayOf("minVersionCode", "minimumVersionCode"), 1L)
        )
    }

    /**
     * A status or enabled value such as "hidden" or false marks the category disabled, and
     * homeCategories() drops it.
     */
    fun homeCategory(raw: JSONObject): ApiHomeCategory {
        val obj = raw.withDataMerged()
        return ApiHomeCategory(
            id = obj.optStr(arrayOf("id", "categoryId", "category_id")),
            name = obj.optStr(arrayOf("name", "title")),
            slug = obj.optStr(arrayOf("slug")),
            position = obj.optLong(arrayOf("position", "sort"), Long.MAX_VALUE),
            status = obj.optBool(arrayOf("status", "enabled"), true)
        )
    }

    fun folder(raw: JSONObject): ApiFolder {
        val obj = raw.withDataMerged()
        return ApiFolder(
            id = obj.optStr(arrayOf("id", "folderId", "folder_id")),
            name = obj.optStr(arrayOf("name", "title")),
            position = obj.optLong(arrayOf("position", "sort"), Long.MAX_VALUE),
            status = obj.optBool(arrayOf("status", "enabled"), true)
        )
    }

    /**
     * imageUrl and posterUrl read the same keys in a different order, so one image field alone
     * fills both.
     */
    private fun hero(raw: JSONObject): ApiHero {
        val obj = raw.withDataMerged()
        return ApiHero(
            title = obj.optStr(arrayOf("title", "dramaTitle", "name")),
            subtitle = obj.optStr(arrayOf("subtitle", "meta", "description")),
            imageUrl = obj.optStr(arrayOf("imageUrl", "posterUrl", "poster", "image")),
            posterUrl = obj.optStr(arrayOf("posterUrl", "imageUrl", "poster", "image")),
            dramaId = obj.optStr(arrayOf("dramaId", "drama_id")),
            movieId = obj.optStr(arrayOf("movieId", "movie_id")),
            actionType = obj.optStr(arrayOf("actionType", "type"), "drama"),
            externalUrl = obj.optStr(arrayOf("externalUrl", "redirectUrl", "url")),
            folderName = obj.optStr(arrayOf("folderName", "folder")),
            position = obj.optLong(arrayOf("position", "sort"), Long.MAX_VALUE),
            enabled = obj.optBool(arrayOf("enabled", "status"), true)
        )
    }

    /**
     * sortedBy is stable, so dramas with equal positions keep the order the server sent.
     */
    suspend fun dramas(): List<ApiDrama> {
        val res = cachedGet("list_dramas")
        return ApiClient.arrayFrom(res).toJsonObjects().map(::drama).filter { it.id.isNotBlank() }.sortedBy { it.position }
    }

    suspend fun movies(): List<ApiMovie> {
        val res = cachedGet("list_movies")
        return ApiClient.arrayFrom(res).toJsonObjects().map(::movie).filter { it.id.isNotBlank() }.sortedBy { it.position }
    }

    /**
     * Keeps a folder that has only a name, and drops any folder whose status reads as false.
     */
    suspend fun folders(): List<ApiFolder> {
        val res = cachedGet("list_folders")
        return ApiClient.arrayFrom(res).toJsonObjects()
            .map(::folder)
            .filter { it.id.isNotBlank() || it.name.isNotBlank() }
            .filter { it.status }
            .sortedBy { it.position }
    }

    suspend fun homeCategories(): List<ApiHomeCategory> {
        val res = cachedGet("list_home_categories")
        return ApiClient.arrayFrom(res).toJsonObjects()
            .map(::homeCategory)
            .filter { it.id.isNotBlank() || it.name.isNotBlank() }
            .filter { it.status }
            .sortedBy { it.position }
    }

    /**
     * Accepts items as data.items, a single data object, a data array, JSON text of either shape,
     * or a top-level "items" array. Only enabled heroes with at least one image survive.
     */
    suspend fun heroItems(): List<ApiHero> {
        val res = cachedGet("hero_settings")
        val data: Any? = res.opt("data")
        val array = when (data) {
            is JSONObject -> data.optJSONArray("items") ?: JSONArray().put(data)
            is JSONArray -> data
            is String -> runCatching { JSONObject(data).let { obj -> obj.optJSONArray("items") ?: JSONArray().put(obj) } }.getOrNull()
                ?: runCatching { JSONArray(data) }.getOrNull() ?: JSONArray()
            else -> res.optJSONArray("items") ?: JSONArray()
        }
        return array.toJsonObjects().map(::hero).filter { it.enabled && (it.imageUrl.isNotBlank() || it.posterUrl.isNotBlank()) }.sortedBy { it.position }
    }

    /**
     * A rank that is present but 0 falls back to publishedAt. For example, latestRank 0 with
     * publishedAt 1700 ranks as 1700.
     */
    private fun latestRank(ep: ApiEpisode): Long {
        return if (ep.latestRank > 0L) ep.latestRank else ep.publishedAt
    }

    /**
     * An episode needs an id, a drama id and visibility "published" in any letter case. If every
     * published row opts out of latest, all published rows are used, so the section does not go
     * empty.
     */
    private fun latestEpisodesClean(limit: Int, rows: List<ApiEpisode>): List<ApiEpisode> {
        val publishedOnly = rows.filter { it.id.isNotBlank() && it.dramaId.isNotBlank() && it.visibility.equals("published", true) }
        val allowed = publishedOnly.filter { it.showInLatest }
        val source = if (allowed.isNotEmpty()) allowed else publishedOnly
        return source.sortedByDescending(::latestRank).take(limit)
    }

    suspend fun latestEpisodes(limit: Int = 15): List<ApiEpisode> {
        // نطلب المصدر المباشر أولاً؛ وإذا لم يبقَ منه شيء بعد التنظيف ننتقل إلى قائمة الحلقات.
        val directRaw = runCatching {
            val res = cachedGet("latest_episodes", mapOf("limit" to limit.toString()))
            ApiClient.arrayFrom(res).toJsonObjects().map(::episode)
        }.getOrDefault(emptyList())
        val direct = latestEpisodesClean(limit, directRaw)
        if (direct.isNotEmpty()) return direct

        // Without params this is a separate cache entry from the per-drama episodes() calls.
        val res = cachedGet("list_episodes")
        val all = ApiClient.arrayFrom(res).toJsonObjects().map(::episode)
        return latestEpisodesClean(limit, all)
    }

    /**
     * Both id spellings are sent. Results are ordered by season, then by number.
     */
    suspend fun episodes(dramaId: String): List<ApiEpisode> {
        val res = cachedGet("list_episodes", mapOf("dramaId" to dramaId, "drama_id" to dramaId))
        return ApiClient.arrayFrom(res).toJsonObjects().map(::episode).filter { it.id.isNotBlank() }.sortedWith(compareBy<ApiEpisode> { it.season }.thenBy { it.number })
    }

    /**
     * Episodes that already have a play or download URL are returned without a request.
     */
    suspend fun episodeWithLinks(ep: ApiEpisode): ApiEpisode {
        if (ep.playUrl.isNotBlank() || ep.downloadUrl.isNotBlank()) return ep
        val res = cachedGet("episode_links", mapOf("episodeId" to ep.id, "episode_id" to ep.id))
        val data = res.opt("data")
        // A data array uses its first object. Any other shape, or a first element that is not an
        // object, returns the episode unchanged.
        val obj = when (data) {
            is JSONObject -> data
            is JSONArray -> data.optJSONObject(0)
            else -> null
        } ?: return ep
        // The known episode fields overwrite same-named fields from the links response, so only
        // link data such as servers and URLs comes from the server. episodeNumber is rebuilt from
        // the put "number".
        val merged = JSONObject(obj.toString())
            .put("id", ep.id)
            .put("dramaId", ep.dramaId)
            .put("dramaTitle", ep.dramaTitle)
            .put("title", ep.title)
            .put("number", ep.number)
            .put("season", ep.season)
            .put("thumbnail", ep.thumbnail)
            .put("duration", ep.duration)
            .put("downloadEnabled", ep.downloadEnabled)
            .put("allowGalleryDownload", ep.allowGalleryDownload)
            .put("downloadAccess", ep.downloadAccess)
            .put("visibility", ep.visibility)
            .put("badge", ep.badge)
            .put("subtitleSource", ep.subtitleSource)
            .put("minVersionCode", ep.minVersionCode)
            .put("latestRank", ep.latestRank)
            .put("publishedAt", ep.publishedAt)
            .put("showInLatest", ep.showInLatest)
        return episode(merged)
    }

    /**
     * Entries that are not JSON objects are skipped silently, so mixed arrays still yield their
     * object items.
     */
    private fun JSONArray.toJsonObjects(): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
        return out
    }
}
