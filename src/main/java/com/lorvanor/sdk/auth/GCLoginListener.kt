/*
 * Callbacks for a login attempt: a token with its type, an Errors, or a user cancel.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

/**
 * success gets the token and the login type; cancel follows a sign-in the user dismissed.
 */
interface GCLoginListener {
    fun success(token: Token, extraData: String)
    fun failed(err: Errors)
    fun cancel()
}
