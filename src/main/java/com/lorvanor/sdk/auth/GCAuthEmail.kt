package com.lorvanor.sdk.auth

import android.text.TextUtils
import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.Utils

/** 登录 API 地址 */
const val LOGIN_EMAIL = "/v1/auth/login/email"

/** 请求验证码地址 */
const val EMAIL_CODE = "/v1/auth/email/code"

/** 注册 API 地址 */
const val EMAIL_SIGNUP = "/v1/auth/signup/email"

/** 绑定 API 地址 */
const val BIND_EMAIL = "/v1/auth/link/email"

/** 解绑 API 地址 */
const val UNBIND_EMAIL = "/v1/auth/link/email"

/** 编辑邮箱密码 API 地址 */
const val EDIT_PWD = "/v1/auth/email/passwd"

/**
 * Each call checks its input locally and, on the first failed check, reports one Errors code (5001
 * to 5006) to the listener and returns. The JSON body is built only after every check passes.
 */
object GCAuthEmail {

    private const val TAG = "Auth_Email"

    const val AUTH_TYPE = "email"

    /**
     * 使用邮箱和密码登录
     * @param email 邮箱地址
     * @param password 密码
     * @param listener 请求监听
     */
    fun login(
        email: String,
        password: String,
        listener: GCLoginListener
    ) {
        //Event: Call Login
        GCCore.event?.callLogin()

        //Email can not be empty && Invalid!
        if (TextUtils.isEmpty(email) || !Utils.emailVerify(email)) {
            // The callLogin event has already fired, so a failed check still counts as a login
            // call but emits no loginFailed event. Code 5001 covers both an empty and a malformed
            // address.
            listener.failed(Errors(GCError.EmailInvalid,"Email address cannot be empty",EmailErr.EMAIL_INVALID))
            return
        }

        //Password can not be empty
        if (TextUtils.isEmpty(password)) {
            listener.failed(Errors(GCError.PwdIsNull,"Password cannot be empty",EmailErr.PASSWD_IS_NULL))
            return
        }

        //Password length is between 6 and 32 strings.
        if (password.length <6 || password.length > 32){
            listener.failed(Errors(GCError.PwdLenInvalid,"Password length is between 6 and 32 strings",EmailErr.PASSWD_LEN_INVALID))
            return
        }

        val jsonStr = Klaxon().toJsonString(EmailAuth(email, password))
        GCAuth.login(LOGIN_EMAIL,jsonStr,object :LoginListener{
            override fun success(token: Token) {
                // The login type is recorded before the success event and the caller's callback,
                // so both see "email" as the current type.
                GCAuth.setLoginType(AUTH_TYPE)
                val bundle = hashMapOf("gc_login_type" to AUTH_TYPE, "gc_uuid" to GCAuth.uuid)
                GCCore.event?.loginSuccess(bundle)
                listener.success(token, AUTH_TYPE)
            }
            override fun failed(err: Errors) {
                val bundle = hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to err.message)
                GCCore.event?.loginFailed(bundle)
                listener.failed(err)
            }
        })
    }

    /**
     * 请求验证码
     * @param email 邮箱地址
     * @param listener 请求监听
     */
    fun sendCode(email: String ,listener: GCSendCodeListener){
        //Email can not be empty && Invalid!
        if (TextUtils.isEmpty(email) || !Utils.emailVerify(email)) {
            listener.failed(Errors(GCError.EmailInvalid,"Email address cannot be empty",EmailErr.EMAIL_INVALID))
            return
        }

        val arrayMap = hashMapOf<String, String>()
        val jsonStr = Klaxon().toJsonString(EmailCode(email))
        // Unlike login and bind, sending a code reports no analytics events. Only the log line and
        // the listener signal the result.
        Http.postAPIAsync(EMAIL_CODE,jsonStr, arrayMap,{
            Log.i("GCAuthEmail-Send","OK: $it")
            listener.success()
        },{
            Log.e("GCAuthEmail-Send","$it")
            listener.failed(it)
        })
    }

    /**
     * 使用邮箱和密码进行注册
     * @param email 邮箱地址
     * @param code 验证码
     * @param password 密码
     * @param confirmPassword 二次验证密码
     * @param listener 请求监听
     */
    fun signUpEmail(email: String, code: String, password: String, confirmPassword: String, listener: GCLoginListener){
        //Event: Call Login
        GCCore.event?.callLogin()

        //Email can not be empty && Invalid!
        if (TextUtils.isEmpty(email) || !Utils.emailVerify(email)) {
            // callLogin fired above, so a failed check here is counted as a login call without a
            // matching loginFailed event.
            listener.failed(Errors(GCError.EmailInvalid,"Email address cannot be empty",EmailErr.EMAIL_INVALID))
            return
        }

        //Email code can not be empty
        if (TextUtils.isEmpty(code)){
            listener.failed(Errors(GCError.CodeIsNull,"The verification code cannot be empty",EmailErr.CODE_IS_NULL))
            return
        }

        //Password can not be empty
        if (TextUtils.isEmpty(password)) {
            listener.failed(Errors(GCError.PwdIsNull,"Password cannot be empty",EmailErr.PASSWD_IS_NULL))
            return
        }

        //Password length is between 6 and 32 strings.
        if (password.length <6 || password.length > 32){
            listener.failed(Errors(GCError.PwdLenInvalid,"Password length is between 6 and 32 strings",EmailErr.PASSWD_LEN_INVALID))
            return
        }

        //Confirm password can not be empty
        if (TextUtils.isEmpty(confirmPassword)) {
            // The empty check comes before the equality check, so an empty confirmation gets 5004
            // rather than 5005.
            listener.failed(Errors(GCError.ConfirmPwdIsNull,"Secondary verification password cannot be empty",EmailErr.CONFIRM_PASSWD_IS_NULL))
            return
        }

        // This is an exact string comparison. It runs only once the password itself has passed the
        // length check.
        if (password != confirmPassword){
            listener.failed(Errors(GCError.ConfirmPwdNotSame,"Secondary verification password inconsistency",EmailErr.CONFIRM_PASSWD_NOT_SAME))
            return
        }

        val jsonStr = Klaxon().toJsonString(EmailVerify(code,email,password))
        // Sign-up goes through GCAuth.login, so a successful sign-up also completes a login and
        // records the email login type.
        GCAuth.login(EMAIL_SIGNUP,jsonStr,object :LoginListener{
            override fun success(token: Token) {
                GCAuth.setLoginType(AUTH_TYPE)
                val bundle = hashMapOf("gc_login_type" to AUTH_TYPE, "gc_uuid" to GCAuth.uuid)
                GCCore.event?.loginSuccess(bundle)
                listener.success(token, AUTH_TYPE)
            }
            override fun failed(err: Errors) {
                val bundle = hashMapOf("gc_login_type" to AUTH_TYPE, "gc_login_err" to err.message)
                GCCore.event?.loginFailed(bundle)
                listener.failed(err)
            }
        })

    }

    /**
     * 绑定邮箱
     * @param email 邮箱地址
     * @param code 验证码
     * @param password 密码
     * @param listener 请求监听
     */
    fun bind(email: String, code: String, password: String, listener: GCBindListener) {
        // The bind-call event fires before the checks, so a rejected input emits no bindFailed
        // event.
        GCCore.event?.callBind()

        //Email can not be empty && Invalid!
        if (TextUtils.isEmpty(email) || !Utils.emailVerify(email)) {
            listener.failed(AUTH_TYPE, Errors(GCError.EmailInvalid,"Email address cannot be empty",EmailErr.EMAIL_INVALID))
            return
        }

        //Email code can not be empty
        if (TextUtils.isEmpty(code)){
            listener.failed(AUTH_TYPE,Errors(GCError.CodeIsNull,"The verification code cannot be empty",EmailErr.CODE_IS_NULL))
            return
        }

        //Password can not be empty
        if (TextUtils.isEmpty(password)) {
            listener.failed(AUTH_TYPE,Errors(GCError.PwdIsNull,"Password cannot be empty",EmailErr.PASSWD_IS_NULL))
            return
        }

        //Password length is between 6 and 32 strings.
        if (password.length <6 || password.length > 32){
            listener.failed(AUTH_TYPE,Errors(GCError.PwdLenInvalid,"Password length is between 6 and 32 strings",EmailErr.PASSWD_LEN_INVALID))
            return
        }

        // This body has the same shape as the sign-up body. Only the endpoint differs.
        val jsonStr = Klaxon().toJsonString(EmailVerify(code,email,password))
        GCAuth.bind(BIND_EMAIL,jsonStr,object :BindListener{
            override fun success() {
                val bundle = hashMapOf("gc_bind_type" to AUTH_TYPE)
                GCCore.event?.bindSuccess(bundle)
                listener.success(AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                val bundle = hashMapOf("gc_bind_type" to AUTH_TYPE, "gc_bind_err" to err.message)
                GCCore.event?.bindFailed(bundle)
                listener.failed(AUTH_TYPE,err)
            }
        })
    }

    /**
     * 解绑邮箱
     * @param listener 请求监听
     */
    fun unbind(listener: GCBindListener) {
        GCCore.event?.callUnbind()

        // UNBIND_EMAIL is the same path as BIND_EMAIL. Only the GCAuth method called tells the two
        // requests apart.
        GCAuth.unbind(UNBIND_EMAIL,object :BindListener{
            override fun success() {
                val bundle = hashMapOf("gc_unbind_type" to AUTH_TYPE)
                GCCore.event?.unbindSuccess(bundle)
                listener.success(AUTH_TYPE)
            }
            override fun failed(err: Errors) {
                val bundle = hashMapOf("gc_unbind_type" to AUTH_TYPE, "gc_unbind_err" to err.message)
                GCCore.event?.unbindFailed(bundle)
                listener.failed(AUTH_TYPE,err)
            }
        })
    }

    /**
     * 修改邮箱密码
     * @param email 邮箱地址
     * @param code 验证码
     * @param password 密码
     * @param listener 请求监听
     */
    fun editPwd(email: String, code: String, password: String, listener: GCEditPwdListener) {
        //Email can not be empty && Invalid!
        if (TextUtils.isEmpty(email) || !Utils.emailVerify(email)) {
            listener.failed(Errors(GCError.EmailInvalid,"Email address cannot be empty",EmailErr.EMAIL_INVALID))
            return
        }

        //Email code can not be empty
        if (TextUtils.isEmpty(code)){
            listener.failed(Errors(GCError.CodeIsNull,"The verification code cannot be empty",EmailErr.CODE_IS_NULL))
            return
        }

        //Password can not be empty
        if (TextUtils.isEmpty(password)) {
            listener.failed(Errors(GCError.PwdIsNull,"Password cannot be empty",EmailErr.PASSWD_IS_NULL))
            return
        }

        //Password length is between 6 and 32 strings.
        if (password.length <6 || password.length > 32){
            listener.failed(Errors(GCError.PwdLenInvalid,"Password length is between 6 and 32 strings",EmailErr.PASSWD_LEN_INVALID))
            return
        }

        // Changing the password emits no events and leaves the stored login type unchanged.
        val jsonStr = Klaxon().toJsonString(EditPwd(code,email,password))
        GCAuth.edit(EDIT_PWD,jsonStr,object :EditListener{
            override fun success() {
                listener.success()
            }
            override fun failed(err: Errors) {
                listener.failed(err)
            }
        })
    }

}
