package com.evlatra.app.network

import java.util.Locale
import org.json.JSONObject

/**
 * The first present, non-null, non-blank key decides; numbers count as true when non-zero and
 * text such as "true", "yes", "on" or "active" as true.
 */
fun optBoolAny(obj: JSONObject, default: Boolean, vararg keys: String): Boolean {
    for (key in keys) {
        if (!obj.has(key) || obj.isNull(key)) continue
        when (val value = obj.opt(key)) {
            is Boolean -> return value
            is Number -> return value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.US)) {
                "" -> continue
                "1", "true", "yes", "on", "enabled", "active", "published" -> return true
                "0", "false", "no", "off", "disabled", "inactive", "hidden", "draft" -> return false
                else -> return default
            }
            else -> return default
        }
    }
    return default
}

/** The first present, non-null, non-blank value among keys, trimmed; default when none. */
fun optStringAny(obj: JSONObject, keys: Array<String>, default: String = ""): String {
    for (key in keys) {
        if (!obj.has(key) || obj.isNull(key)) continue
        val value = obj.optString(key, "").trim()
        if (value.isNotBlank()) return value
    }
    return default
}
