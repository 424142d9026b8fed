/*
 * Lenient readers for loosely typed JSON. Each helper tries alternative key names in order and
 * coerces strings, numbers and booleans, falling back to a default or empty result instead of
 * throwing.
 */
package com.evlatra.ui.drama

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects are dropped, so positions in the result can differ from those in
 * the source array.
 */
internal fun JSONArray.toJsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray.findObjectById(id: String): JSONObject? = toJsonObjects().firstOrNull {
    it.optString("id") == id || it.optString("dramaId") == id || it.optString("drama_id") == id
}

/**
 * The first key whose text is non-blank and not the literal "null" wins, trimmed. For example,
 * {"a":"null","b":" 7 "} with keys a, b gives "7".
 */
internal fun JSONObject.optStringAny(vararg keys: String): String {
    for (key in keys) {
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) continue
        val text = value.toString().trim()
        if (text.isNotBlank() && text != "null") return text
    }
    return ""
}

/**
 * The first present key decides even when its value can't be parsed: {"a":"x","b":5} with keys a,
 * b yields default, not 5. Fractions truncate, so 2.9 gives 2.
 */
internal fun JSONObject.optIntAny(default: Int, vararg keys: String): Int {
    for (key in keys) {
        if (!has(key)) continue
        val value = opt(key)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: default
            is Boolean -> if (value) 1 else 0
            else -> default
        }
    }
    return default
}

internal fun JSONObject.optLongAny(default: Long, vararg keys: String): Long {
    for (key in keys) {
        if (!has(key)) continue
        val value = opt(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: default
            is Boolean -> if (value) 1L else 0L
            else -> default
        }
    }
    return default
}

/**
 * The same first-present-key rule applies. Numbers are truncated before the zero test, so 0.5 is
 * false, and unrecognised words give default.
 */
internal fun JSONObject.optBoolAny(default: Boolean, vararg keys: String): Boolean {
    for (key in keys) {
        if (!has(key)) continue
        val value = opt(key)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes", "on", "y", "active", "enabled", "published" -> true
                "0", "false", "no", "off", "n", "inactive", "disabled", "unpublished" -> false
                else -> default
            }
            else -> default
        }
    }
    return default
}

/**
 * A string is split on commas and pipes, so "a, b||c" gives [a, b, c]. Blank items are dropped in
 * both the array and the string case.
 */
internal fun JSONObject.optStringList(field: String): List<String> {
    val value = opt(field) ?: return emptyList()

    return when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.optString(index)?.trim()?.takeIf { it.isNotBlank() }
        }
        is String -> value.split(",", "|").map { it.trim() }.filter { it.isNotBlank() }
        else -> emptyList()
    }
}

/**
 * Keys holding other types are skipped. A string starting with [ or { ends the search, giving an
 * empty array if it fails to parse.
 */
internal fun JSONObject.optArrayAny(vararg keys: String): JSONArray {
    for (key in keys) {
        val raw = opt(key) ?: continue
        if (raw is JSONArray) return raw
        if (raw is JSONObject) return JSONArray().put(raw)
        if (raw is String) {
            val text = raw.trim()
            if (text.startsWith("[")) return runCatching { JSONArray(text) }.getOrElse { JSONArray() }
            if (text.startsWith("{")) return runCatching { JSONArray().put(JSONObject(text)) }.getOrElse { JSONArray() }
        }
    }
    return JSONArray()
}
