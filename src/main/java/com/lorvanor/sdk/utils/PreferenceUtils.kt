/*
 * Wraps one private SharedPreferences file for string reads, writes and removals.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own key-value store; init must run before any other call.
 */
object PreferenceUtils {
    /**
     * Any call before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("gocross_sdk", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getString right after already sees the value.
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
