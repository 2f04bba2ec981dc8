/*
 * Callbacks for binding a login provider; cancel carries no type or error.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

/**
 * Each callback names the provider type it answers for.
 */
interface GCBindListener {
    fun success(type: String)
    fun failed(type: String, err: Errors)
    fun cancel()
}
