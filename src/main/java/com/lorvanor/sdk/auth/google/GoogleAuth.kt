package com.lorvanor.sdk.auth.google

/**
 * Carries the Google ID token that GCAuthGoogle serializes as the request JSON.
 */
data class GoogleAuth(
    val idToken: String
)
