/*
 * Holds a title, meta text and URL, each defaulting to an empty string.
 */
package com.evlatra.app.data.model

data class HeroSettings(
    val title: String = "",
    val meta: String = "",
    val url: String = ""
)
