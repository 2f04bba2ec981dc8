/*
 * Shape of the time-left reply; getTimeLeft reads its single timeLeft field.
 */
package com.lorvanor.sdk.auth

data class TimeLeft (
    val timeLeft: Long
)
