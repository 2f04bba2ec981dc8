/*
 * Data class with one mutable uuid string; equality compares that string.
 */
package com.lorvanor.sdk.auth

data class UUIDParam(
    var uuid: String
)
