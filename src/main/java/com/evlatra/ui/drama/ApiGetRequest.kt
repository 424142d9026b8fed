/*
 * Performs a GET request against the API on the IO dispatcher and returns the parsed JSON body.
 * For actions that allow memory caching, a cached response younger than five seconds is returned
 * without any network call. A successful response refreshes that memory cache and, where the
 * action allows it, a disk copy. A failed response or a thrown exception falls back to a disk copy
 * up to thirty minutes old. If an exception occurs and there is no disk copy, the result is an
 * object with success false, the error message and null data.
 */
package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.Api
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun apiGetRequest(action: String, params: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
            // The key is built once, so the memory lookup, the memory store and both disk reads
            // and writes use the same entry.
            val key = Api.cacheKey(action, params)
            val now = System.currentTimeMillis()

            if (Api.memoryCacheAllowed(action)) {
                // Cached entries are (timestamp, raw text) pairs; a hit is parsed again into a new
                // JSONObject rather than shared.
                Api.responseCache[key]?.let { (time, raw) ->
                    if (now - time < 5000L) return@withContext JSONObject(raw)
                }
            }

            var conn: HttpURLConnection? = null
            return@withContext try {
                // linkedMapOf keeps insertion order, so action and api_key come first in the
                // query; a params entry with either name replaces that value in place.
                val all = linkedMapOf(
                    "action" to action,
                    "api_key" to "YOUR_API_KEY"
                )
                all.putAll(params)
                val query = all.entries.joinToString("&") { (k, v) ->
                    "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
                }
                conn = (URL("${Api.BASE_URL}?$query").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 12000
                    readTimeout = 15000
                    useCaches = false
                    setRequestProperty("X-API-KEY", "YOUR_API_KEY")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("User-Agent", "StreamHub-Android")
                }
                // Error statuses read errorStream, which can be null; raw is then empty,
                // JSONObject throws, and the catch branch handles it.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val raw = stream?.use { BufferedReader(InputStreamReader(it)).readText() } ?: ""
                var obj = JSONObject(raw)
                // A non-2xx status is a failure; a 2xx body with neither "success" nor "ok" counts
                // as a success.
                val ok = conn.responseCode in 200..299 && (obj.optBoolean("success", false) ||
                    obj.optBoolean("ok", false) ||
                    (!obj.has("success") && !obj.has("ok")))
                if (ok && Api.memoryCacheAllowed(action)) {
                    val fresh = obj.toString()
                    Api.responseCache[key] = System.currentTimeMillis() to fresh
                    if (Api.diskFallbackAllowed(action)) Api.writeDisk(key, fresh)
                }
                // On failure, the live body is replaced by a disk copy no older than 30 * 60 *
                // 1000 = 1,800,000 ms, if one exists.
                if (!ok && Api.diskFallbackAllowed(action)) Api.readDisk(key, 30 * 60 * 1000L)?.let { obj = it }
                obj
            } catch (e: Exception) {
                val disk = if (Api.diskFallbackAllowed(action)) Api.readDisk(key, 30 * 60 * 1000L) else null
                disk ?: JSONObject()
                    .put("success", false)
                    .put("message", e.message ?: "API error")
                    .put("data", JSONObject.NULL)
            } finally {
                // Runs after success, failure and exceptions alike; a memory-cache hit returns
                // before conn is assigned.
                conn?.disconnect()
            }
        }
