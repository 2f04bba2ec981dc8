package com.lorvanor.sdk.auth

/**
 * Email login body.
 */
internal data class EmailAuth(
    val email: String,
    val password: String
)
