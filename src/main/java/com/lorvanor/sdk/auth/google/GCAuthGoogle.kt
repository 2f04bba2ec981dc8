/*
 * Runs Google Sign-In for login and account binding, then exchanges the resulting ID token with
 * the backend through GCAuth. Calling login or bind stores the caller's listener in a shared
 * field, signs out any cached Google account and launches the sign-in intent with a request code.
 * The activity result has to be passed to handleResultCode, which uses that code to choose the
 * login or bind path. The ID token is wrapped in GoogleAuth, serialized to JSON and sent to
 * GCAuth. Each outcome sends an event to GCCore.event and then calls the stored listener, while
 * unbind skips Google entirely.
 */
package com.lorvanor.sdk.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat

import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.auth.BindListener
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.GCAuthListener
import com.lorvanor.sdk.auth.GCBindListener
import com.lorvanor.sdk.auth.GCLoginListener
import com.lorvanor.sdk.auth.LoginListener
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.auth.bind
import com.lorvanor.sdk.auth.login
import com.lorvanor.sdk.auth.setLoginType
import com.lorvanor.sdk.auth.unbind
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

object GCAuthGoogle : GCAuthListener {

    private const val LOGIN_GOOGLE = "/v1/auth/login/google"
    private const val BIND_GOOGLE = "/v1/auth/link/google"
    /**
     * This is the same path as BIND_GOOGLE, and the two differ only in whether GCAuth.bind or
     * GCAuth.unbind sends it.
     */
    private const val UNBIND_GOOGLE = "/v1/auth/link/google"
    /**
     * Only the latest listener is kept, so a second login started before the first result arrives
     * replaces the first listener, and the first one is never called back.
     */
    private var loginListener: GCLoginListener? = null
    private var bindListener: GCBindListener? = null

    private const val TAG = "Auth_Google"

    const val AUTH_TYPE = "google"

    /**
     * The two codes must differ so handleResultCode can tell login results from bind results, and
     * any other code is ignored.
     */
    private const val REQUEST_CODE_SIGN_IN = 1001
    private const val REQUEST_CODE_BIND = 1002

    /**
     * This is built once, on first use of the object, from GCCore.localConfig, so the client ID
     * must already be configured by then. The requestIdToken call makes the sign-in result carry
     * the ID token that the backend needs.
     */
    private val gso = GoogleSignInOptions
        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(GCCore.localConfig.googleClientID)
        .requestEmail()
        .requestId()
        .build()

    private fun logout(context: Context) {
        // The signOut task is not awaited, so the sign-out proceeds on its own.
        GoogleSignIn.getClient(context, gso)
            .signOut()
    }

    override fun login(activity: Activity, listener: GCLoginListener) {
        GCCore.event?.callLogin()
        loginListener = listener
        start(activity, REQUEST_CODE_SIGN_IN)
    }

    override fun bind(activity: Activity, listener: GCBindListener) {
        GCCore.event?.callBind()
        bindListener = listener
        start(activity, REQUEST_CODE_BIND)
    }

    private fun start(activity: Activity, requestCode: Int) {
        // Clearing the previous Google session here comes before the sign-in intent is built.
        logout(activity.applicationContext)
        val signInIntent = GoogleSignIn.getClient(activity.applicationContext, gso).signInIntent
        // The result comes back through the activity's result callback with this requestCode.
        ActivityCompat.startActivityForResult(activity, signInIntent,requestCode, null)
    }

    override fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than the two constants match no branch and are dropped without any
        // callback.
        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                try {
                    // getResult throws ApiException for a failed sign-in, which the catch below
                    // handles, and the !! asserts that the account is present.
                    val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException::class.java)!!
                    val idToken = account.idToken
                    // A missing or empty token is reported to the listener as GoogleTokenIsNull,
                    // but no loginFailed event is sent on this path.
                    if (idToken.isNullOrEmpty()) {
                        loginListener?.failed(
                            Errors(
                                GCError.GoogleTokenIsNull
                            )
                        )
                        return
                    }
                    loginGoogle(GoogleAuth(idToken), loginListener)

                } catch (e: ApiException) {
                    // A cancelled sign-in goes to cancel() rather than failed(), and its event
                    // records the word cancel as the error.
                    if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        val data: HashMap<String, Any> =
                            hashMapOf("gc_login_type" to AUTH_TYPE)
                        data["gc_login_err"] = "cancel"
                        GCCore.event?.loginFailed(data)
                        loginListener?.cancel()
                        return
                    }
                    val data: HashMap<String, Any> =
                        hashMapOf("gc_login_type" to AUTH_TYPE)
                    // A null message becomes the text "null" through toString.
                    data["gc_login_err"] = e.message.toString()
                    GCCore.event?.loginFailed(data)
                    loginListener?.failed(
                        Errors(
                            GCError.GoogleApiException,
                            e.message.toString()
                        )
                    )
                }
            }
            // This mirrors the login branch, using bindListener, gc_bind_* event keys and
            // AUTH_TYPE as the first argument to failed.
            REQUEST_CODE_BIND -> {
                try {
                    val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException::class.java)!!
                    val idToken = account.idToken
                    if (idToken.isNullOrEmpty()){
                        bindListener?.failed(AUTH_TYPE, Errors(GCError.GoogleTokenIsNull))
                        return
                    }
                    bindGoogle(GoogleAuth(idToken), bindListener)

                } catch (e: ApiException) {
                    if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        val data: HashMap<String, Any> =
                            hashMapOf("gc_bind_type" to AUTH_TYPE)
                        data["gc_bind_err"] = "cancel"
                        GCCore.event?.bindFailed(data)
                        bindListener?.cancel()
                        return
                    }
                    val data: HashMap<String, Any> =
                        hashMapOf("gc_bind_type" to AUTH_TYPE)
                    data["gc_bind_err"] = e.message.toString()
                    GCCore.event?.bindFailed(data)
                    bindListener?.failed(
                        AUTH_TYPE,
                        Errors(GCError.GoogleApiException, e.message.toString())
                    )
                }
            }
        }
    }

    /**
     * The listener is passed in as a value, so it is the one that was stored when the result
     * arrived.
     */
    private fun loginGoogle(ga: GoogleAuth, listener: GCLoginListener?) {
        // Klaxon turns GoogleAuth into a JSON object holding its idToken property.
        val json: String = Klaxon().toJsonString(ga)
        GCAuth.login(LOGIN_GOOGLE, json, object : LoginListener {
            override fun success(token: Token) {
                // The login type is stored before the event and the listener run, so the caller's
                // success handler already sees it.
                GCAuth.setLoginType(AUTH_TYPE)
                val data: HashMap<String, Any> =
                    hashMapOf("gc_login_type" to AUTH_TYPE, "gc_uuid" to GCAuth.uuid)
                GCCore.event?.loginSuccess(data)
                listener?.success(token, AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                val data: HashMap<String, Any> =
                    hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to err.message)
                GCCore.event?.loginFailed(data)
                listener?.failed(err)
            }
        })
    }

    /**
     * Binding leaves the login type unchanged and only reports success or failure with gc_bind_*
     * keys.
     */
    private fun bindGoogle(ga: GoogleAuth, listener: GCBindListener?) {
        val json: String = Klaxon().toJsonString(ga)
        GCAuth.bind(BIND_GOOGLE, json, object : BindListener {
            override fun success() {
                val data: HashMap<String, Any> =
                    hashMapOf("gc_bind_type" to AUTH_TYPE)
                GCCore.event?.bindSuccess(data)
                listener?.success(AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                val data: HashMap<String, Any> =
                    hashMapOf("gc_bind_type" to AUTH_TYPE, "gc_bind_err" to err.message)
                GCCore.event?.bindFailed(data)
                listener?.failed(AUTH_TYPE, err)
            }
        })
    }

    /**
     * Unlike login and bind, no Google UI or activity result is involved, and the listener is used
     * directly instead of being stored.
     */
    override fun unbind(listener: GCBindListener) {
        GCCore.event?.callUnbind()
        GCAuth.unbind(UNBIND_GOOGLE, object : BindListener {
            override fun success() {
                val data: HashMap<String, Any> = hashMapOf("gc_unbind_type" to AUTH_TYPE)
                GCCore.event?.unbindSuccess(data)
                listener.success(AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                val data: HashMap<String, Any> =
                    hashMapOf("gc_unbind_type" to AUTH_TYPE, "gc_unbind_err" to err.message)
                GCCore.event?.unbindFailed(data)
                listener.failed(AUTH_TYPE, err)
            }
        })
    }
}
