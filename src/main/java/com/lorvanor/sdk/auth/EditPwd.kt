/*
 * Carries code, email and password, each explicitly included in Klaxon JSON.
 */
package com.lorvanor.sdk.auth

import com.beust.klaxon.Json

internal data class EditPwd(
    @Json(ignored = false)
    val code: String,
    @Json(ignored = false)
    val email: String,
    @Json(ignored = false)
    val password: String
)
