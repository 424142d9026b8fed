/*
 * Formats one map entry as key=value text; for example, a to 1 gives a=1.
 */
package com.evlatra.ui.drama

private object ApiCacheKeyEntry : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
