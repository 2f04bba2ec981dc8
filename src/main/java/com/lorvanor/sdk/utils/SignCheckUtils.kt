/*
 * Computes the app's signing-certificate fingerprint and, separately, asks the backend to check
 * GCCore.apkSignInfo. checkSign posts whatever apkSignInfo holds and does not call packageSign
 * itself. Its success callback gets no reply data.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import java.security.MessageDigest

object SignCheckUtils {
    private const val SIGN_CHECK = "/v1/auth/sign"

    /**
     * SHA-1 of the first signing certificate as upper-case hex, or "" when the package has none.
     */
    fun packageSign(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val sign = info.signatures?.firstOrNull() ?: return ""
            // Each byte becomes two upper-case hex digits, e.g. 10 gives "0A" and -1 gives "FF". A
            // 20-byte SHA-1 therefore gives 40 characters.
            MessageDigest.getInstance("SHA-1").digest(sign.toByteArray()).joinToString("") { "%02X".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Asks the backend whether this package's signature is the registered one.
     */
    fun checkSign(success: () -> Unit, error: (Errors) -> Unit) {
        Http.postAPIAsync(SIGN_CHECK, Klaxon().toJsonString(GCCore.apkSignInfo), success = { success() }, listener = error)
    }
}
