/*
 * Request body holding the LINE access token, serialised to JSON for the backend.
 */
package com.lorvanor.sdk.auth.line

data class LineAuth(val accessToken: String)
