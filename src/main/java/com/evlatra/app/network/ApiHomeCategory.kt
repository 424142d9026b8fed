/*
 * Holds one home category; every field has a default, and position defaults to Long.MAX_VALUE.
 */
package com.evlatra.app.network

data class ApiHomeCategory(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val position: Long = Long.MAX_VALUE,
    val status: Boolean = true
)
