package com.evlatra.ui.home

import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiHomeCategory

/** Backend'dan kategoriyalar ro'yxati olinadi; xatoda bo'sh ro'yxat. */
suspend fun fetchHomeCategories(): List<ApiHomeCategory> = try {
    // Any thrown failure yields an empty list, so callers never see an exception.
    ApiContent.homeCategories()
} catch (_: Throwable) { emptyList() }
