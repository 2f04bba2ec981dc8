package com.lorvanor.sdk.auth

/**
 * Guest login body; device holds the encrypted guid with a timestamp.
 */
internal data class GuestAuth(
    val device: String
)
