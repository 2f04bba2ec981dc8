/*
 * Fetches the remaining online time. It first refreshes the token, then sends a GET to
 * GET_TIME_LEFT with that token's Authorization header and parses the body into TimeLeft. Every
 * outcome ends in exactly one listener call. A failed refresh or request passes its Errors on, and
 * a null or unparsable body becomes JsonDecodeError.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import java.io.StringReader

internal fun getTimeLeft(listener: GCGetTimeLeftListener) {

    GCAuth.refreshToken({

        Http.getAPIAsync(GET_TIME_LEFT, it.toHeader(), {
            try {
                val klaxon = Klaxon()


                val json = klaxon.parser(TimeLeft::class).parse(StringReader(it)) as JsonObject?
                val timeLeft = klaxon.fromJsonObject(json!!, TimeLeft::class.java, TimeLeft::class) as TimeLeft?


                if (timeLeft == null) {
                    listener.failed(Errors(GCError.JsonDecodeError))
                } else {
                    listener.success(timeLeft.timeLeft)
                }

            } catch (e: Exception) {
                Log.e("GCAuth.refreshToken", e.toString())

                // Unlike the null case, this error also carries the exception text.
                listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
            }

        }, {
            listener.failed(it)
        }
        )
    }){

        listener.failed(it)
    }

}
