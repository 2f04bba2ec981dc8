/*
 * Keeps GCAuth's login state in preferences: a lasting guid, the refresh token as Klaxon JSON, the
 * login type, and the encrypted bodies for guest and device login. setRefreshToken and
 * deleteRefreshToken change the in-memory fields and the stored copy together. needRefresh and
 * getUUID read claims of a token's JWT, and every decode error is absorbed.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.auth0.android.jwt.JWT
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.aesEncrypt
import com.lorvanor.sdk.utils.PreferenceUtils
import java.util.UUID

/**
 * The guid is created once and persisted, so it stays the same across restarts while preferences
 * are kept.
 */
internal fun GCAuth.getGUID(): String {
    var guid: String? = PreferenceUtils.getString("gc_guid")
    if (guid.isNullOrEmpty()) {
        guid = UUID.randomUUID().toString()
        PreferenceUtils.setString("gc_guid", guid)
    }
    return guid
}

/**
 * Reads only preferences, not the refreshToken field, so it returns what the last setRefreshToken
 * stored.
 */
internal fun GCAuth.getRefreshToken(): Token? {
    try {
        // A missing key means no stored token, and unparsable JSON also yields null.
        val tokenStr = PreferenceUtils.getString("gc_refresh_token") ?: return null
        return Klaxon().parse<Token>(tokenStr)
    } catch (e: Exception) {
        Log.e("GCAuth.readToken", e.toString())
        return null
    }
}

/**
 * Memory changes first. PreferenceUtils writes with apply, so the disk copy may follow a moment
 * later.
 */
internal fun GCAuth.setRefreshToken(token: Token) {
    refreshToken = token
    // The verify token is reset whenever the refresh token changes, so a stale one is not reused.
    verifyToken = Token()
    PreferenceUtils.setString("gc_refresh_token", Klaxon().toJsonString(token))
}

internal fun GCAuth.deleteRefreshToken() {
    refreshToken = null
    verifyToken = Token()
    PreferenceUtils.remove("gc_refresh_token")
}

// Refresh when the token expires within 30 seconds or cannot be decoded.
internal fun GCAuth.needRefresh(token: Token): Boolean {
    return try {
        // Both times are cut to whole seconds. For example, an expiry 100 s away gives 100 > 30,
        // so no refresh is needed. An expiry 30 s away, or an expired token whose difference is
        // negative, gives true.
        val jwt = JWT(token.string())
        // A missing exp claim throws on !!, which also counts as needing refresh.
        jwt.expiresAt!!.time / 1000 - System.currentTimeMillis() / 1000 <= 30
    } catch (e: Exception) {
        true
    }
}

internal fun GCAuth.getUUID(): String {
    // Returns an empty string when there is no refresh token or it is not a valid JWT.
    return try {
        ("${JWT(refreshToken!!.string()).subject}")
    } catch (e: Exception) {
        ""
    }
}

/**
 * A missing key gives an empty string.
 */
internal fun GCAuth.getLoginType(): String = PreferenceUtils.getString("loginType") ?: ""

internal fun GCAuth.setLoginType(loginType: String) {
    PreferenceUtils.setString("loginType", loginType)
}

internal fun GCAuth.removeLoginType() {
    PreferenceUtils.remove("loginType")
}

internal fun GCAuth.guidJson(): String? {
    // The device value is the guid, a dot and the current Unix time in seconds, passed through
    // aesEncrypt. A Klaxon error gives null instead of a body.
    val auth = GuestAuth(device = (this.guid + "." + (System.currentTimeMillis() / 1000)).aesEncrypt())
    return try {
        Klaxon().toJsonString(auth)
    } catch (e: Exception) {
        null
    }
}

internal fun GCAuth.deviceJson(): String? {
    // Same layout as guidJson, but it uses GCCore.deviceUUID in place of the guid.
    val auth = DeviceAuth(device = (GCCore.deviceUUID + "." + (System.currentTimeMillis() / 1000)).aesEncrypt())
    return try {
        Klaxon().toJsonString(auth)
    } catch (e: Exception) {
        null
    }
}
