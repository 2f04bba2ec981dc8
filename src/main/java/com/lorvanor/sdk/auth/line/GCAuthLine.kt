/*
 * Signs a user in with LINE, or links a LINE account, by launching the LINE login screen and
 * exchanging the access token it returns with the backend. login and bind each store their
 * listener in this object's fields and then start the LINE activity. The host must pass that
 * activity's result to handleResultCode, which uses the request code to choose between the login
 * flow and the bind flow. The token is wrapped in LineAuth, sent to the backend through GCAuth,
 * and the outcome is reported both to GCCore.event and to the stored listener. unbind only calls
 * the backend.
 */
package com.lorvanor.sdk.auth.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.GCAuthListener
import com.lorvanor.sdk.auth.GCBindListener
import com.lorvanor.sdk.auth.GCLoginListener
import com.lorvanor.sdk.auth.BindListener
import com.lorvanor.sdk.auth.LoginListener
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.auth.bind
import com.lorvanor.sdk.auth.login
import com.lorvanor.sdk.auth.setLoginType
import com.lorvanor.sdk.auth.unbind
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import kotlin.collections.hashMapOf

object GCAuthLine : GCAuthListener {
    const val AUTH_TYPE = "line"

    private const val TAG = "Auth_Line"

    /**
     * These codes tag the LINE activity result so handleResultCode can route it; a result carrying
     * any other request code triggers no event and no callback.
     */
    private const val REQUEST_CODE_SIGN_IN = 2001
    private const val REQUEST_CODE_BIND = 2002

    /**
     * Bind and unbind use the same path, and only the GCAuth call made on it (bind or unbind)
     * tells them apart.
     */
    private const val LOGIN_LINE = "/v1/auth/login/line"
    private const val BIND_LINE = "/v1/auth/link/line"
    private const val UNBIND_LINE = "/v1/auth/link/line"

    /**
     * Each field holds its listener from the start of the LINE activity until the result arrives;
     * a new login or bind call replaces the earlier listener, and the field is never cleared.
     */
    private var loginListener: GCLoginListener? = null
    private var bindListener: GCBindListener? = null

    /**
     * Requests only the profile scope and uses the channel id from GCCore.localConfig.lineId.
     */
    private fun lineIntent(context: Context): Intent {
        val options = LineAuthenticationParams.Builder()
            .scopes(listOf(Scope.PROFILE))
            .build()

        return LineLoginApi.getLoginIntent(context, GCCore.localConfig.lineId, options)
    }

    override fun login(activity: Activity, listener: GCLoginListener) {
        GCCore.event?.callLogin()
        // The listener is stored before the activity starts, because handleResultCode reads it
        // from this field later.
        loginListener = listener
        ActivityCompat.startActivityForResult(activity, lineIntent(activity.applicationContext), REQUEST_CODE_SIGN_IN, null)
    }

    override fun bind(activity: Activity, listener: GCBindListener) {
        GCCore.event?.callBind()
        bindListener = listener
        ActivityCompat.startActivityForResult(activity, lineIntent(activity.applicationContext), REQUEST_CODE_BIND, null)
    }

    /**
     * Must be fed the values from the host's onActivityResult. For example, requestCode 2002 with
     * CANCEL sends bindFailed with "cancel" and then calls bindListener.cancel().
     */
    override fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = LineLoginApi.getLoginResultFromIntent(data)

        when (result.responseCode) {
            LineApiResponseCode.CANCEL -> {
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    GCCore.event?.loginFailed(hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to "cancel"))
                    loginListener?.cancel()
                } else if (requestCode == REQUEST_CODE_BIND) {
                    GCCore.event?.bindFailed(hashMapOf("gc_bind_type" to AUTH_TYPE, "gc_bind_err" to "cancel"))
                    bindListener?.cancel()
                }
            }
            LineApiResponseCode.SUCCESS -> {
                // On success the access token string is passed to the backend flow that matches
                // the request code.
                result.lineCredential?.accessToken?.tokenString!!.let {
                    if (requestCode == REQUEST_CODE_SIGN_IN) {
                        loginLine(LineAuth(it), loginListener)
                    } else if (requestCode == REQUEST_CODE_BIND) {
                        bindLine(LineAuth(it), bindListener)
                    }
                }
            }
            else -> {
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    GCCore.event?.loginFailed(hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to "unknown"))
                    loginListener?.failed(Errors(GCError.LoginFailed))
                } else if (requestCode == REQUEST_CODE_BIND) {
                    GCCore.event?.bindFailed(hashMapOf("gc_bind_type" to AUTH_TYPE, "gc_bind_err" to "unknown"))
                    bindListener?.failed(AUTH_TYPE, Errors(GCError.LoginFailed))
                }
            }
        }
    }

    /**
     * Klaxon serialises LineAuth into a JSON object keyed by its property, such as
     * {"accessToken":"abc"}. On success the login type is recorded first, then the event is sent
     * with GCAuth.uuid, then the listener is called.
     */
    private fun loginLine(la: LineAuth, listener: GCLoginListener?) {
        val params = Klaxon().toJsonString(la)
        GCAuth.login(LOGIN_LINE, params, object : LoginListener {
            override fun success(token: Token) {
                GCAuth.setLoginType(AUTH_TYPE)
                GCCore.event?.loginSuccess(hashMapOf("gc_login_type" to AUTH_TYPE, "gc_uuid" to GCAuth.uuid))
                listener?.success(token, AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                GCCore.event?.loginFailed(hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to err.message))
                listener?.failed(err)
            }
        })
    }

    /**
     * Mirrors loginLine, but it sets no login type and the listener receives AUTH_TYPE instead of
     * a token.
     */
    private fun bindLine(la: LineAuth, listener: GCBindListener?) {
        val params = Klaxon().toJsonString(la)
        GCAuth.bind(BIND_LINE, params, object : BindListener {
            override fun success() {
                GCCore.event?.bindSuccess(hashMapOf("gc_bind_type" to AUTH_TYPE))
                listener?.success(AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                GCCore.event?.bindFailed(hashMapOf("gc_bind_type" to AUTH_TYPE, "gc_bind_err" to err.message))
                listener?.failed(AUTH_TYPE, err)
            }
        })
    }

    /**
     * Needs no activity or LINE sign-in; it only asks the backend to remove the link.
     */
    override fun unbind(listener: GCBindListener) {
        GCCore.event?.callUnbind()

        GCAuth.unbind(UNBIND_LINE, object : BindListener {
            override fun success() {
                GCCore.event?.unbindSuccess(hashMapOf("gc_unbind_type" to AUTH_TYPE))
                listener.success(AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                GCCore.event?.unbindFailed(hashMapOf("gc_unbind_type" to AUTH_TYPE, "gc_unbind_err" to err.message))
                listener.failed(AUTH_TYPE, err)
            }
        })
    }
}
