/*
 * Lists the supported store and payment platforms; toString gives each one's lowercase name rather
 * than its constant name.
 */
package com.lorvanor.sdk

enum class OS {
    ANDROID,
    MYCARD,
    ONESTORE,
    HUAWEI,
    GOCROSS;

    override fun toString(): String =
        when (this) {
            ANDROID -> "android"
            MYCARD -> "mycard"
            ONESTORE -> "onestore"
            HUAWEI -> "huawei"
            GOCROSS -> "gocross"
        }
}
