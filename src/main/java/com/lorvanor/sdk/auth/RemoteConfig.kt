/*
 * Holds a nullable list of login type strings and an unlink flag, false by default.
 */
package com.lorvanor.sdk.auth

internal data class RemoteConfig (
    val loginType: List<String>?,
    val unlink: Boolean = false
)
