package com.lorvanor.sdk

/**
 * Error body the server sends with a non-2xx answer.
 */
data class HttpError(
    val message: String,
    val code: Long
)
