package com.evlatra.app.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    // The JVM property evlatra.api points the app at another backend (the stand-in in stubs/backend).
    val BASE_URL: String = System.getProperty("evlatra.api") ?: "https://app-backend.example/admin/api/"
    const val API_KEY = "YOUR_API_KEY"

    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        // Map plus lets later entries win, so a caller passing "action" or "api_key" in params
        // replaces these defaults.
        val query = buildQuery(mapOf("action" to action, "api_key" to API_KEY) + params)
        request("${BASE_URL}auth_api.php?$query", "GET", null)
    }

    suspend fun post(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val body = buildQuery(mapOf("action" to action, "api_key" to API_KEY) + params)
        request("${BASE_URL}auth_api.php", "POST", body)
    }

    suspend fun adminGet(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val query = buildQuery(mapOf("action" to action, "api_key" to API_KEY) + params)
        request("${BASE_URL}admin_api.php?$query", "GET", null)
    }

    suspend fun adminPost(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val body = buildQuery(mapOf("action" to action, "api_key" to API_KEY) + params)
        request("${BASE_URL}admin_api.php", "POST", body)
    }

    private fun buildQuery(params: Map<String, String>): String = params.entries.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }

    // Failures are turned into a {success: false, data: null, message} object instead of being thrown.
    private fun request(urlText: String, method: String, body: String?): JSONObject {
        val conn = URL(urlText).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                // Timeouts are in milliseconds: 15 s to connect, 20 s per read.
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("X-API-KEY", API_KEY)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "EvlaTra-Android")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // The body must be written before responseCode is read, because reading it
                    // sends the request.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Non-2xx responses are read from the error stream so a JSON error body from the
            // server still reaches the caller, marked as a failure when it carries no success
            // flag; that stream can be null, which yields empty text.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { BufferedReader(InputStreamReader(it)).readText() }.orEmpty()
            // A body that is not a JSON object, such as HTML or a bare array, becomes the message
            // of a failure object. Blank text gets a fixed message instead.
            runCatching { JSONObject(text).apply { if (conn.responseCode !in 200..299 && !has("success")) put("success", false) } }.getOrElse {
                JSONObject().put("success", false).put("data", JSONObject.NULL).put("message", text.ifBlank { "Empty API response" })
            }
        } catch (e: Exception) {
            JSONObject().put("success", false).put("data", JSONObject.NULL).put("message", e.message ?: "Network error")
        } finally {
            // Runs after the result object is built, on success and failure alike.
            conn.disconnect()
        }
    }

    // Accepts "data" as an array, an object holding "items"/"rows", or a JSON array string.
    fun arrayFrom(response: JSONObject): JSONArray {
        val data = response.opt("data")
        return when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("items") ?: data.optJSONArray("rows") ?: JSONArray().put(data)
            is String -> runCatching { JSONArray(data) }.getOrNull() ?: JSONArray()
            else -> response.optJSONArray("items") ?: response.optJSONArray("rows") ?: JSONArray()
        }
    }

    fun dataArray(response: JSONObject): JSONArray {
        return arrayFrom(response)
    }
}
