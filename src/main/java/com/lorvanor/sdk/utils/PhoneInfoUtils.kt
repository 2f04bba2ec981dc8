/*
 * Gathers device details for the SDK. getCountryCode resolves an upper-case country code once and
 * caches it under "gc_region". getGAID publishes any cached advertising ID to GCCore.gaid at once.
 * It then fetches the current ID on a background thread, updating both GCCore.gaid and the
 * "gc_gaid" cache when a new value passes its checks.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.CountryRequest
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale

object PhoneInfoUtils {

    /**
     * Sources are tried in order: the cache, then the network country, then the country code from
     * an ip-api.com lookup. If the lookup returns nothing or fails to parse, the SIM country is
     * used when the SIM is ready, otherwise the first locale's country.
     */
    @Throws(InterruptedException::class)
    fun getCountryCode(context: Context): String{
        var region = PreferenceUtils.getString("gc_region")
        if (region.isNullOrEmpty()) {
            val tm: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            region = if (!tm.networkCountryIso.isNullOrBlank()) tm.networkCountryIso
            else {
                val req = Http.getSync("http://ip-api.com/json")
                if (!req.isNullOrBlank()) {
                    try {
                        val countryReq = Klaxon().parse<CountryRequest>(req)!!
                        countryReq.countryCode
                    } catch (e: Exception) {
                        if (tm.simState == TelephonyManager.SIM_STATE_READY) tm.simCountryIso
                        else context.resources.configuration.locales.get(0).country
                    }
                } else if (tm.simState == TelephonyManager.SIM_STATE_READY) tm.simCountryIso
                else context.resources.configuration.locales.get(0).country
            }
            // Only non-blank results are cached, so a blank result is looked up again on the next
            // call.
            if (!region.isNullOrBlank()) PreferenceUtils.setString("gc_region", region)
        }
        // The result is upper-cased with Locale.ROOT, e.g. "us" becomes "US".
        return region!!.uppercase(Locale.ROOT)
    }

    fun getGAID(context: Context) {
        try {
            // The cached ID is published before the background lookup, so GCCore.gaid has a value
            // right away.
            val oldGaid = PreferenceUtils.getString("gc_gaid")
            if (!oldGaid.isNullOrBlank()) {
                GCCore.gaid = oldGaid
            }
            // Play services forbids calling getAdvertisingIdInfo on the main thread, so it runs on
            // a new thread.
            val r = Runnable {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    val gaid = adInfo.id ?: ""
                    // An ID passes only if it is non-blank and differs from the cache. It is also
                    // rejected when it both starts and ends with "000": "000…000" fails, while
                    // "000…abc" passes.
                    if (gaid.isNotBlank() && oldGaid != gaid && (!gaid.startsWith("000") || !gaid.endsWith("000"))) {
                        GCCore.gaid = gaid
                        PreferenceUtils.setString("gc_gaid", gaid)
                    }
                } catch (e: Exception) {
                    Log.e("PhoneInfoUtils", "getGAID: $e")
                }
            }
            Thread(r).start()
        } catch (e: Exception) {
            Log.e("PhoneInfoUtils", "getGAID: $e")
        }
    }
}
