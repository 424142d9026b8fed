/*
 * Fetches the user for a token through the "me" action and decides premium status from the
 * returned data. It keeps the cached value when the call fails or returns no data. It then stores
 * the result and the check time on the activity before reporting it.
 */
package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.Api

internal suspend fun checkPremiumWithToken(
        token: String,
        activity: DramaDetailActivity,
        cachedPremium: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        val res = Api.get("me", mapOf("token" to token))
        val user = res.optJSONObject("data")
        val premium = if (res.optBoolean("success") && user != null) {
            activity.isPremiumUserJson(user)
        } else {
            cachedPremium
        }
        activity.currentUserPremiumCached = premium
        activity.premiumCheckedAtMs = System.currentTimeMillis()
        onResult(premium)
    }
