/*
 * Callback for GCOnlineTimer: update gets the reduced timeLeft after each tick.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCOnlineTimerListener {
    fun update(timeLeft: Long)
    fun failed(err: Errors)
}
