/*
 * Logs in by posting json to path and parsing the reply into a Token. It saves that Token with
 * setRefreshToken and then calls refreshToken. listener.success gets the token that the refresh
 * returns, not the parsed one. Request, refresh and parse failures all go to listener.failed.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import java.io.StringReader

// login user
internal fun GCAuth.login(path: String, json: String, listener: LoginListener) {

    // Transport errors are passed to listener.failed unchanged.
    Http.postAPIAsync(path, json, success = {
        try {
            val klaxon = Klaxon()


            // A null parse result makes json!! throw, which the catch below turns into
            // JsonDecodeError.
            val json = klaxon.parser(Token::class).parse(StringReader(it)) as JsonObject?
            val token = klaxon.fromJsonObject(json!!, Token::class.java, Token::class) as Token?


            if (token == null) {
                listener.failed(Errors(GCError.JsonDecodeError))
            } else {

                setRefreshToken(token)

                refreshToken({
                    Log.i("GCAuth-Login", "OK")

                    listener.success(it)
                }) {
                    Log.e("GCAuth-Login", it.toString())

                    listener.failed(it)
                }
            }

        } catch (e: Exception) {
            // Any exception in this block, including one from setRefreshToken, is reported as
            // JsonDecodeError.
            Log.e("GCAuth-Login", e.toString())

            listener.failed(Errors(GCError.JsonDecodeError))
        }

    }, listener = {
        Log.e("GCAuth-Login", it.toString())

        listener.failed(it)
    }
    )
}
