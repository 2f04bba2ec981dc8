package com.lorvanor.sdk

/**
 * This device: its id (ANDROID_ID) and the channel it runs under, set by configure.
 */
data class Device(
    val uuid: String,
    var os: OS = OS.ANDROID
)
