/*
 * Formats one string map entry as key=value text, so limit mapped to 15 becomes limit=15.
 */
package com.evlatra.app.network

internal object CacheKeyEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}=${entry.value}"
    }
}
