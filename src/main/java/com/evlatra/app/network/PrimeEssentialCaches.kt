/*
 * Runs five cached requests one after another, each awaited before the next, and a failure in one
 * does not stop the rest.
 */
package com.evlatra.app.network

/** Temel listelerin önbelleğini ısıtır; her istekteki hata yutulur. */
suspend fun primeEssentialCaches() {
    runCatching { ApiContent.cachedGet("list_home_categories") }
    runCatching { ApiContent.cachedGet("list_dramas") }
    runCatching { ApiContent.cachedGet("list_movies") }
    runCatching { ApiContent.cachedGet("latest_episodes", mapOf("limit" to "15")) }
    runCatching { ApiContent.cachedGet("hero_settings") }
}
