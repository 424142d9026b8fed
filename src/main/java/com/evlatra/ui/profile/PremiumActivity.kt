/*
 * Two private JSON helpers that try several keys in order and fall back to fb when no key gives a
 * usable value.
 */
package com.evlatra.ui.profile

import java.util.Locale
import org.json.JSONObject

private fun JSONObject.optStringAnyLocal(keys: Array<out String>, fb: String = ""): String {
    for (key in keys) {
        if (has(key) && !isNull(key)) {
            val value = optString(key, fb).trim()
            if (value.isNotBlank()) return value
        }
    }
    return fb
}

private fun JSONObject.optBoolAnyLocal(fb: Boolean = false, vararg keys: String): Boolean {
    keys.forEach { key ->
        if (has(key) && !isNull(key)) {
            val value = opt(key)
            // The first present, non-null key decides the result, even when its text is
            // unrecognized; {"a":"maybe","b":true} with keys a, b returns fb.
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase(Locale.US)) {
                    "1", "true", "yes", "on", "active", "enabled", "published" -> true
                    "0", "false", "no", "off", "inactive", "disabled", "hidden" -> false
                    else -> fb
                }
                else -> fb
            }
        }
    }
    return fb
}
