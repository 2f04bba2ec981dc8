/*
 * Auth endpoint paths, each BASE_URL plus a suffix; for example, TOKEN_REFRESH is
 * /v1/auth/token/refresh.
 */
package com.lorvanor.sdk.auth

object URL {
    const val BASE_URL = "/v1/auth"
    const val TOKEN_REFRESH = "${BASE_URL}/token/refresh"
    const val USER = "${BASE_URL}/user"
    const val LOGOUT = "${BASE_URL}/logout"
    const val CONFIG = "${BASE_URL}/config"
    const val CHECK_BIND = "${BASE_URL}/linked"
}
