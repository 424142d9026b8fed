/*
 * Holds one named folder record with an on/off status.
 */
package com.evlatra.app.network

/**
 * Position defaults to Long.MAX_VALUE when absent.
 */
data class ApiFolder(
    val id: String = "",
    val name: String = "",
    val position: Long = Long.MAX_VALUE,
    val status: Boolean = true
)
