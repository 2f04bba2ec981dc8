package com.lorvanor.sdk

import java.util.regex.Pattern

object Utils {
    fun emailVerify(email: String): Boolean {
        // Anything before '@', then a domain ending in a dot and letters
        val emailPattern = "^.+@.+\\.[A-Za-z]+$"
        val pattern = Pattern.compile(emailPattern)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }
}
