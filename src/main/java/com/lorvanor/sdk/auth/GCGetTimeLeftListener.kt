/*
 * Callback giving a remaining time as a Long, or Errors on failure.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCGetTimeLeftListener {

    fun success(timeLeft: Long)

    fun failed(err: Errors)

}
