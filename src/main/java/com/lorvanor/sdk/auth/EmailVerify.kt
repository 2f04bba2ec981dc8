/*
 * Same shape as EditPwd: code, email and password, all serialized by Klaxon.
 */
package com.lorvanor.sdk.auth

import com.beust.klaxon.Json

internal data class EmailVerify(
    @Json(ignored = false)
    val code: String,
    @Json(ignored = false)
    val email: String,
    @Json(ignored = false)
    val password: String
)
