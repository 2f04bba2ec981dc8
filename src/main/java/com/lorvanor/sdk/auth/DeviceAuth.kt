/*
 * Holds a single device string as an immutable value.
 */
package com.lorvanor.sdk.auth

internal data class DeviceAuth(
    val device: String
)
