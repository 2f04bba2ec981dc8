package com.lorvanor.sdk.auth

/**
 * Body of the request that mails a verification code.
 */
internal data class EmailCode(
    val email: String
)
