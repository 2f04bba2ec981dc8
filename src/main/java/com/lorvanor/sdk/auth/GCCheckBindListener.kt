/*
 * Callbacks for asking which providers are bound; a failure gives an Errors instead of a list.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

/**
 * success gets the names of the providers bound to the user, e.g. ["guest", "google"].
 */
interface GCCheckBindListener {
    fun success(list: List<String>)
    fun failed(err: Errors)
}
