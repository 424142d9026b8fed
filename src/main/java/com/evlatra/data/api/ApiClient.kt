package com.evlatra.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards every call to com.evlatra.app.network.ApiClient so callers in this package share one
 * client and its parsing.
 */
object ApiClient {
    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject =
        com.evlatra.app.network.ApiClient.get(action, params)

    fun arrayFrom(json: JSONObject): JSONArray = com.evlatra.app.network.ApiClient.arrayFrom(json)
    fun dataArray(json: JSONObject): JSONArray = com.evlatra.app.network.ApiClient.dataArray(json)
}
