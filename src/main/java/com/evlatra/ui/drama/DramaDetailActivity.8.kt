package com.evlatra.ui.drama

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evlatra.app.EvlaTraApp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class DramaDetailActivity : AppCompatActivity() {

    private lateinit var topBar: View
    private lateinit var tvTitle: TextView

    private lateinit var loadingHost: FrameLayout
    private lateinit var errorHost: FrameLayout
    private lateinit var errText: TextView
    private lateinit var btnRetry: View

    private lateinit var content: View
    private lateinit var coverImg: ImageView
    private lateinit var coverGradient: View
    private lateinit var tvDramaName: TextView
    private lateinit var tvDramaInfo: TextView
    private lateinit var tvDramaTags: TextView

    private lateinit var tvDetailRating: TextView
    private lateinit var tvDetailVotes: TextView
    private lateinit var tvDetailDuration: TextView
    private lateinit var tvDetailDescription: TextView
    private lateinit var tvDetailRegion: TextView
    private lateinit var tvDetailYear: TextView
    private lateinit var tvDetailAirs: TextView
    private lateinit var tvDetailDirector: TextView
    private lateinit var tvDetailCast: TextView

    private lateinit var tvDetailStatus: TextView
    private lateinit var tvDetailUps: TextView
    private lateinit var tvDetailViews: TextView
    private lateinit var tvDetailVisibility: TextView

    private lateinit var tvLanguage: TextView
    private lateinit var tvYear: TextView
    private lateinit var tvContentType: TextView
    private lateinit var tabEpisodes: TextView
    private lateinit var tabDetails: TextView
    private lateinit var episodesSection: View
    private lateinit var episodesChips: LinearLayout
    private lateinit var detailsSection: View

    private lateinit var selectedEpisodeLabel: TextView
    private lateinit var serverContainer: LinearLayout
    private lateinit var btnVideoVip: View
    private lateinit var btnWatchOnline: Button
    private lateinit var btnDownloadAll: Button
    private lateinit var btnMoreEpisodes: Button
    private lateinit var downloadContainer: LinearLayout

    private val ui = Handler(Looper.getMainLooper())

    private var dramaId: String = ""
    private var selectedEpisode: EpisodeUi? = null

    private var episodes: List<EpisodeUi> = emptyList()
    private var servers: List<EpisodeServerUi> = emptyList()
    private var downloads: List<EpisodeDownloadUi> = emptyList()

    // API

    object Api {
        private const val BASE_URL = "https://api.example/admin/api/auth_api.php"
        private const val API_KEY = "YOUR_API_KEY"

        private const val MEMORY_CACHE_MS = 5_000L
        private const val OFFLINE_FALLBACK_MS = 30 * 60 * 1000L
        private val responseCache = ConcurrentHashMap<String, Pair<Long, String>>()

        // The parameters are sorted so the same set in any insertion order maps to one key. For
        // example, {b=2, a=1} with "list_episodes" gives "list_episodes?a=1&b=2".
        private fun cacheKey(action: String, params: Map<String, String>): String {
            val query = params.toSortedMap()
                .entries
                .joinToString("&") { "${it.key}=${it.value}" }
            return "$action?$query"
        }

        private fun memoryCacheAllowed(action: String): Boolean {
            return action in setOf("list_dramas", "list_episodes", "episode_links")
        }

        private fun diskFallbackAllowed(action: String): Boolean {
            return action in setOf("list_dramas", "list_episodes", "episode_links")
        }

        // This returns null if the application instance is unavailable, which makes disk reads and
        // writes no-ops.
        private fun prefs() = runCatching {
            EvlaTraApp.instance.getSharedPreferences("seljuk_detail_disk_cache", Context.MODE_PRIVATE)
        }.getOrNull()

        private fun readDisk(key: String, maxAgeMs: Long): JSONObject? {
            val p = prefs() ?: return null
            val time = p.getLong("${key}_time", 0L)
            val body = p.getString("${key}_body", null) ?: ""
            // A missing timestamp or an empty body counts as no cache entry.
            if (time <= 0L || body.isBlank()) return null
            // A stored body older than maxAgeMs is ignored but not deleted. A later successful
            // fetch overwrites it.
            if (System.currentTimeMillis() - time > maxAgeMs) return null
            // A corrupt stored body gives null, so the caller rethrows the network error instead
            // of failing on the cache.
            return runCatching { JSONObject(body) }.getOrNull()
        }

        private fun writeDisk(key: String, body: String) {
            val p = prefs() ?: return
            p.edit()
                .putLong("${key}_time", System.currentTimeMillis())
                .putString("${key}_body", body)
                .apply()
        }

        // Fetches one API action as JSON on the IO dispatcher. Listing actions are first served
        // from a short in-memory cache, then from the network, and if the network call fails, from
        // a disk copy up to 30 minutes old.
        suspend fun get(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONObject = withContext(Dispatchers.IO) {
            val key = cacheKey(action, params)
            val now = System.currentTimeMillis()

            // A memory hit is re-parsed from the stored string, so each caller gets its own
            // JSONObject. An entry written at t=0 is still served at t=5000 ms and missed at
            // t=5001 ms.
            if (memoryCacheAllowed(action)) {
                responseCache[key]
                    ?.takeIf { now - it.first <= MEMORY_CACHE_MS }
                    ?.second
                    ?.let { return@withContext JSONObject(it) }
            }

            try {
                val query = buildString {
                    append("action=").append(action)
                    append("&")
                    append("X-API-KEY=").append(API_KEY)
                    params.forEach { (k, v) -> append("&").append(k).append("=").append(v) }
                }

                val req = Request.Builder()
                    .url("$BASE_URL?$query")
                    .header("X-API-KEY", API_KEY)
                    .header("Accept", "application/json")
                    .get()
                    .build()

                // The body is read before the status check, so the response is fully consumed and
                // then closed by use.
                ApiClient.http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")

                    val json = JSONObject(body)
                    // Only a response that passed the HTTP status check and parsed as JSON reaches
                    // this point, so neither cache ever holds an error body or invalid JSON.
                    if (diskFallbackAllowed(action)) {
                        responseCache[key] = now to json.toString()
                        writeDisk(key, json.toString())
                    }
                    json
                }
            } catch (e: Throwable) {
                if (diskFallbackAllowed(action)) {
                    val fallback = readDisk(key, OFFLINE_FALLBACK_MS)
                    if (fallback != null) {
                        fallback
                    } else {
                        throw e
                    }
                } else {
                    throw e
                }
            }
        }

        suspend fun getDataArray(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONArray {
            val json = get(action, params)
            // Normalises the "data" shape. An array is returned as is. An object yields its
            // "items" or "rows" array, or else is wrapped as a single element. Anything else
            // yields an empty array.
            return when (val data = json.opt("data")) {
                is JSONArray -> data
                is JSONObject -> data.optJSONArray("items") ?: data.optJSONArray("rows") ?: JSONArray().put(data)
                else -> JSONArray()
            }
        }

        suspend fun getDataObject(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONObject {
            val json = get(action, params)
            // When "data" is an array, this takes its first element. An empty array, a non-object
            // first element, or a missing "data" all yield an empty object, never null.
            return when (val data = json.opt("data")) {
                is JSONObject -> data
                is JSONArray -> if (data.length() > 0) data.optJSONObject(0) ?: JSONObject() else JSONObject()
                else -> JSONObject()
            }
        }
    }

    // Models and mappers

    data class EpisodeUi(
        val id: String,
        val label: String,
        val sourcePlayUrl: String,
        val sourceDownloadUrl: String
    )

    data class EpisodeDownloadUi(
        val label: String,
        val size: String,
        val url: String
    )

    data class EpisodeServerUi(
        val label: String,
        val name: String,
        val quality: String,
        val url: String
    )

    /**
     * Entries without a non-blank url are dropped, and missing label, name or quality get
     * defaults. If nothing remains, the top-level playUrl becomes a single default server, and a
     * blank playUrl gives an empty list.
     */
    private fun parseServersFromJson(doc: JSONObject): List<EpisodeServerUi> {
        return toJsonObjects(optArrayAny(doc, "playServers", "play_servers", "servers"))
            .mapNotNull { s ->
                val url = s.optString("url", "").trim()
                if (url.isBlank()) null
                else EpisodeServerUi(
                    label = s.optString("label", "01"),
                    name = s.optString("name", "Server 1"),
                    quality = s.optString("quality", "720p"),
                    url = url
                )
            }
            .ifEmpty {
                // No server entries: fall back to the single playUrl field.
                val fb = doc.optString("playUrl", "").trim()
                if (fb.isBlank()) emptyList()
                else listOf(EpisodeServerUi("01", "Server 1", "720p", fb))
            }
    }

    /**
     * This follows the same rules as servers: entries with blank urls are dropped, and if none
     * remain, a non-blank downloadUrl becomes one "Download" entry with an empty size.
     */
    private fun parseDownloadsFromJson(doc: JSONObject): List<EpisodeDownloadUi> {
        return toJsonObjects(optArrayAny(doc, "downloadLinks", "download_links"))
            .mapNotNull { d ->
                val url = d.optString("url", "").trim()
                if (url.isBlank()) null
                else EpisodeDownloadUi(
                    label = d.optString("label", "360p"),
                    size = d.optString("size", ""),
                    url = url
                )
            }
            .ifEmpty {
                val fb = doc.optString("downloadUrl", "").trim()
                if (fb.isBlank()) emptyList()
                else listOf(EpisodeDownloadUi("Download", "", fb))
            }
    }

    // Helpers
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
