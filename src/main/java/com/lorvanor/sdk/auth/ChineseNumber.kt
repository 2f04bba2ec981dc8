/*
 * Holds a number and name pair and converts it to and from JSON with Klaxon.
 */
package com.lorvanor.sdk.auth

import com.beust.klaxon.Klaxon

data class ChineseNumber(
    val number: String,
    val name: String
) {
    public fun toJson() = Klaxon().toJsonString(this)

    companion object {
        public fun fromJson(json: String) = Klaxon().parse<ChineseNumber>(json)
    }
}
