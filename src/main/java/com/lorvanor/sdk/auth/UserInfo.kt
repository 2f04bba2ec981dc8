/*
 * Holds a user's uuid, region and age type, each with a default value.
 */
package com.lorvanor.sdk.auth

data class UserInfo(
    val uuid: String = "",
    val region: String = "",
    val ageType: Int = 0
)
