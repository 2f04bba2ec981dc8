/*
 * Access token with a header builder: tokenType "Bearer" and accessToken "abc" give Authorization
 * "Bearer abc".
 */
package com.lorvanor.sdk.auth

data class Token(
    val accessToken: String = "",
    val tokenType: String = "",
    val expiresIn: Int = 0
) {
    public fun toHeader(): Map<String, String> {
        return mapOf<String, String>("Authorization" to "$tokenType $accessToken")
    }

    public fun string(): String {
        return accessToken
    }
}
