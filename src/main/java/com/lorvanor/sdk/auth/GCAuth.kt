/*
 * Keeps the SDK session: a stored refresh token is exchanged over HTTP for a short-lived verify
 * token, which is cached and reused until needRefresh says it must be renewed. Logout and bind
 * checks first get a verify token through refreshToken and then send it as a request header, so
 * every authenticated call here goes through that one method. The object's init block registers a
 * process lifecycle observer that reports activity on each resume and pause. init() fetches remote
 * config asynchronously and leaves the old value in place when parsing throws.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http

object GCAuth {

    private var remoteConfig: RemoteConfig? = null

    val uuid: String
        get() = getUUID()

    internal var guid: String = getGUID()

    internal var refreshToken: Token? = getRefreshToken()

    /**
     * Replaced on each successful refresh; forceRefreshToken resets it to an empty Token before
     * refreshing.
     */
    internal var verifyToken: Token = Token()

    init {

        // Report daily activity whenever the app comes to or leaves the foreground
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                Log.i("GCAuth", "onResume")
                DataUpload.dau()
            }

            override fun onPause(owner: LifecycleOwner) {
                Log.i("GCAuth", "onPause")
                DataUpload.dau()
            }

        })
    }

    fun init() {
        initRemoteConfig()
    }

    private fun initRemoteConfig() {
        Http.getAPIAsync(URL.CONFIG, null, { data ->
            try {
                remoteConfig = Klaxon().parse<RemoteConfig>(data)
                Log.i("GCAuth", "getAuthConfig: $remoteConfig")
            } catch (e: Exception) {
                Log.e("GCAuth", "getAuthConfig: $e")
            }
        }, {
            Log.e("GCAuth", "getAuthConfig: $it")
        })
    }

    /**
     * Returns the cached verify token when it needs no refresh; otherwise posts the refresh
     * token's header and caches the parsed result. A null parse or a parse exception is reported
     * as JsonDecodeError, and with no stored refresh token the error listener gets TokenIsNull
     * without any request being sent.
     */
    fun refreshToken(listener: (Token) -> Unit, errorListener: (Errors) -> Unit) {
        refreshToken?.let {
            if (needRefresh(verifyToken)) {
                Http.postAPIAsync(URL.TOKEN_REFRESH, null, it.toHeader(), { data ->
                    try {
                        val result = Klaxon().parse<Token>(data)
                        if (result == null) {
                            errorListener(Errors(GCError.JsonDecodeError))
                        } else {
                            verifyToken = result
                            listener(result)
                        }
                    } catch (e: Exception) {
                        Log.e("GCAuth.refreshToken", e.toString())
                        errorListener(Errors(GCError.JsonDecodeError, e.toString()))
                    }
                }, {
                    Log.e("GCAuth.refreshToken", it.toString())
                    errorListener(it)
                })
            } else {
                listener(verifyToken)
            }
        } ?: errorListener(Errors(GCError.TokenIsNull))
    }

    fun forceRefreshToken(listener: (Token) -> Unit, errorListener: (Errors) -> Unit) {
        // Clearing the cached token first means needRefresh judges an empty token rather than the
        // last one received.
        verifyToken = Token()
        refreshToken(listener, errorListener)
    }

    fun autoLogin(listener: GCLoginListener?) {

        GCCore.event?.callLogin()

        // The login type is read before the asynchronous refresh, so the success event and
        // listener report the type that was stored at call time.
        val t = getLoginType()

        refreshToken({
            GCCore.event?.loginSuccess(hashMapOf(
                Pair("gc_login_type", t),
                Pair("gc_uuid", uuid)
            ))
            listener?.success(it, t)
        }, {
            listener?.failed(it)
        })
    }

    fun logout(listener: GCLogoutListener) {

        GCCore.event?.callLogout()

        refreshToken({
            Http.postAPIAsync(URL.LOGOUT, null, it.toHeader(), {
                // Stored credentials are removed only after the server accepts the logout; a
                // failed request leaves them in place.
                deleteRefreshToken()
                removeLoginType()
                listener.success()
            }, { err ->
                listener.failed(err)
            })
        }, {
            listener.failed(it)
        })
    }

    fun checkBind(listener: GCCheckBindListener) {
        refreshToken({
            Http.getAPIAsync(URL.CHECK_BIND, it.toHeader(), { data ->
                try {
                    val list = Klaxon().parseArray<String>(data)
                    if (list == null) {
                        listener.failed(Errors(GCError.JsonDecodeError))
                    } else {
                        listener.success(list)
                    }
                } catch (e: Exception) {
                    Log.e("GCAuth.checkBind", e.toString())
                    listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
                }
            }, { err ->
                listener.failed(err)
            })
        }, {
            listener.failed(it)
        })
    }

}
