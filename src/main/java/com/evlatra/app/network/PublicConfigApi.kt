/*
 * Fetches a document by collection and id through ApiClient on the IO dispatcher; the settings and
 * app_config lookups are thin wrappers over that fetch.
 */
package com.evlatra.app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PublicConfigApi {
    suspend fun getDoc(collection: String, id: String): JSONObject = withContext(Dispatchers.IO) {
        val raw = ApiClient.get("firestore_get", mapOf("collection" to collection, "id" to id)).opt("data")
        // A string payload is parsed into JSON, while an unparseable string or any other kind of
        // data yields an empty JSONObject.
        when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            else -> JSONObject()
        }
    }

    suspend fun getSettings(id: String): JSONObject = getDoc("settings", id)
    suspend fun getAppConfig(id: String): JSONObject = getDoc("app_config", id)
}
