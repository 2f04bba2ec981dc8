/*
 * Callback for GCAuth.login: success receives the refreshed Token, failed an Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

public interface LoginListener {
    fun success(token: Token)
    fun failed(err: Errors)
}
