package com.lorvanor.sdk

import android.content.Context
import android.provider.Settings
import com.beust.klaxon.Klaxon
import java.io.IOException

/**
 * 从assets中读取数据
 */
internal fun GCCore.readConfig(context: Context): LocalConfig {
    var temp: LocalConfig
    try {
        // If the asset is missing, its JSON is malformed or it holds null (result!! throws), a
        // default LocalConfig is returned, so AESCrypt then gets the default key.
        val inputStream = context.assets.open("gocross-sdk.json")
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        val str = String(buffer)
        val result: LocalConfig? = Klaxon().parse(str)
        temp = result!!
    } catch (e: RuntimeException) {
        temp = LocalConfig()
    } catch (e: IOException) {
        e.printStackTrace()
        temp = LocalConfig()
    }

    return temp
}

internal fun GCCore.getDeviceId(context: Context): String {
    // ANDROID_ID differs per signing key and user on Android 8.0+ and changes after a factory
    // reset.
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
