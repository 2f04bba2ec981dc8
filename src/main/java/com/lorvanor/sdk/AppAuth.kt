/*
 * Value record: type defaults to "appauth", and the other five string fields default to empty.
 */
package com.lorvanor.sdk

data class AppAuth(
        val type: String = "appauth",
        val clientID: String = "",
        val authorizationEndpointURI: String = "",
        val tokenEndpointURI: String = "",
        val redirectURI: String = "",
        val scope: String = ""
)
