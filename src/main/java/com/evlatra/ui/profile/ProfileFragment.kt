package com.evlatra.ui.profile

import com.evlatra.app.network.SessionManager

import org.json.JSONArray
import org.json.JSONObject

private fun SessionManager.uidCompat(): String = uid
private fun SessionManager.nameCompat(): String = name
private fun SessionManager.emailCompat(): String = email
private fun SessionManager.tokenCompat(): String = token
private fun SessionManager.planCompat(): String = plan
private fun SessionManager.deviceIdCompat(): String = deviceId
private fun SessionManager.deviceNameCompat(): String = deviceName
/**
 * Returns the first key whose value is present, non-null and non-blank after trimming; blank
 * values fall through to the next key, and the fallback comes back only when every key misses.
 */
private fun JSONObject.optStringAnyLocal(keys: Array<String>, fallback: String = ""): String { for (k in keys) { if (has(k) && !isNull(k)) { val v = optString(k, fallback).trim(); if (v.isNotBlank()) return v } } ; return fallback }
/**
 * Only the first present non-null key decides; an unrecognised string or type yields the default
 * instead of trying later keys.
 */
private fun JSONObject.optBoolLocal(default: Boolean = false, vararg keys: String): Boolean { for (k in keys) { if (has(k) && !isNull(k)) { val v = opt(k); return when (v) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> when (v.trim().lowercase()) { "1", "true", "yes", "on", "active", "enabled", "published" -> true; "0", "false", "no", "off", "inactive", "disabled", "hidden" -> false; else -> default }; else -> default } } } ; return default }
/**
 * Accepts an array or a string holding JSON array text; a string that fails to parse moves on to
 * the next key.
 */
private fun JSONObject.optJSONArrayAny(vararg keys: String): JSONArray? { for (k in keys) { if (!has(k) || isNull(k)) continue; val v = opt(k); when (v) { is JSONArray -> return v; is String -> runCatching { return JSONArray(v) } } } ; return null }
/**
 * WhatsApp is also matched by URL, while other icons match on title only.
 */
private fun guessIcon(title: String, url: String): String { return when { title.contains("whatsapp", true) || url.contains("whatsapp", true) || url.contains("wa.me", true) -> "🟢"; title.contains("facebook", true) -> "📘"; title.contains("youtube", true) -> "▶️"; title.contains("telegram", true) -> "✈️"; title.contains("premium", true) || title.contains("payment", true) -> "👑"; else -> "🔗" } }
