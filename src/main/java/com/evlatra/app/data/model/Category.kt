package com.evlatra.app.data.model

/**
 * A folder of dramas as DramaRepository lists it.
 */
data class Category(
    val id: String = "",
    val name: String = "",
    val description: String = ""
)
