/*
 * Holds SDK-wide state in a singleton: init reads the bundled config, records the device ID, app
 * version name and package signature, seeds AESCrypt with the config key, then fetches the GAID
 * and country code. configure must run after init, because it writes device.os and reading the
 * lateinit device before init throws. configure also stores the API base URL and starts a
 * signature check.
 */
package com.lorvanor.sdk

import android.content.Context
import android.util.Log
import com.lorvanor.sdk.utils.PhoneInfoUtils
import com.lorvanor.sdk.utils.PreferenceUtils
import com.lorvanor.sdk.utils.SignCheckUtils
import kotlin.system.exitProcess

/**
 * GoCross SDK Main
 */
object GCCore {
    /**
     * SDK Version
     */
    val sdkVersion: String
        get() = "2.4.4"

    /**
     * Api Base URL
     */
    var apiBaseURL: String? = null

    /**
     * Phone Config
     */
    internal lateinit var device: Device

    /**
     * App Version
     */
    internal lateinit var appVersion: String

    internal lateinit var apkSignInfo: APKSignInfo

    var localConfig: LocalConfig = LocalConfig()

    /**
     * AppsFlyer ID
     */
    var appsflyerID: String = ""

    var event: EventInterface? = null

    /**
     * GAID
     */
    internal var gaid: String = ""

    /**
     * Country Code
     */
    internal var region: String = ""

    /**
     * Throws UninitializedPropertyAccessException if read before init assigns device.
     */
    val deviceUUID
        get() = device.uuid

    /**
     * readConfig must run before AESCrypt.init, which is seeded from localConfig.key.
     */
    internal fun init(context: Context) {
        PreferenceUtils.init(context)
        localConfig = readConfig(context)
        //Device ID
        val id = getDeviceId(context)
        device = Device(uuid = id)

        //App Version
        val packageManager = context.packageManager
        val packInfo = packageManager.getPackageInfo(context.packageName, 0)
        appVersion = packInfo.versionName ?: ""

        val sign = SignCheckUtils.packageSign(context)
        apkSignInfo = APKSignInfo(sign, context.packageName)

        AESCrypt.init(localConfig.key)

        PhoneInfoUtils.getGAID(context)

        region = PhoneInfoUtils.getCountryCode(context)
    }

    fun configure(baseUrl: String, channel: OS = OS.ANDROID) {
        apiBaseURL = baseUrl
        device.os = channel
        SignCheckUtils.checkSign(
                success = {
                },
                error = {
                    Log.e("GCCore.configure", it.toString())
                    if (it.code == 267L) {
                        // Only error code 267 ends the process, exiting with that status; other
                        // signature errors are only logged.
                        exitProcess(267)
                    }
                })
    }
}
