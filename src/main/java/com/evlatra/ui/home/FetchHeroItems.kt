/*
 * Loads home hero items from the backend.
 */
package com.evlatra.ui.home

import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiHero

/** Backend'dan hero elementlari. */
suspend fun fetchHeroItems(): List<ApiHero> = try {
    // Any Throwable thrown by this call yields an empty list.
    ApiContent.heroItems()
} catch (_: Throwable) { emptyList() }
