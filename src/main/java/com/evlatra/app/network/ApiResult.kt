/*
 * Wraps a response as a success flag, a message and optional data, which is null by default.
 */
package com.evlatra.app.network

data class ApiResult<T>(
    val success: Boolean = false,
    val message: String = "",
    val data: T? = null
)
