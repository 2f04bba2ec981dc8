package com.lorvanor.sdk

/**
 * Error code
 */
enum class GCError {
    /**
     * HTTPCODE is not 200
     */
    HttpFailure,

    /**
     * Not known error
     */
    HttpUnknownError,

    /**
     * BaseUrl is nil
     */
    APIBaseURLIsNull,

    /**
     * UUID is nil
     */
    GUIDIsNull,

    /**
     * Device is nil
     */
    DeviceIsNull,

    /**
     * Token is nil
     */
    TokenIsNull,

    /**
     * Decode 失敗 server
     */
    JsonDecodeError,

    /**
     * Check Sign Error
     */
    InvalidSignature,

    //GooglePay
    /**
     * Google pay purchase data is null
     */
    GoogleTokenIsNull,

    GoogleApiException,


    GooglePayFailed,

    /**
     * Google Pay Oder Query Failed
     */
    GoogleQueryFailed,

    /**
     * Google Pay Order is Pendig
     */
    OrderIsPending,

    //HuaweiPay
    /**
     * Huawei pay intent is null
     */
    HuaweiIntentIsNull,

    HuaweiApiException,

    HuaweiPayFailed,

    /**
     * HuaweiPay Oder Query Failed
     */
    HuaweiQueryFailed,

    //One store
    /**
     * order querying failed.
     */
    OneStoreQueryFailed,

    OneStorePayFailed,

    /**
     * Cannot pay because login failed.
     */
    OneStorePayLoginFailed,

    PayFailed,

    //Facebook
    FacebookCancelError,
    FacebookExceptionError,

    //Share
    /**
     * 分享失敗
     */
    ShareFailed,

    //Login
    /**
     * Login failed
     */
    LoginFailed,

    /**
     * 登入取消
     */
    LoginCancel,

    /**
     * Server Error
     */
    ServerNoResponse,

    /**
     * Login type not support
     */
    LoginTypeNotSupport,

    /**
     * Bind type not support
     */
    BindTypeNotSupport,

    /**
     * 郵箱或稱戶Id 無效
     */
    EmailInvalid,

    /**
     * Code is null
     */
    CodeIsNull,

    /**
     * Password is null
     */
    PwdIsNull,

    /**
     * Confirm Password is null
     */
    ConfirmPwdIsNull,

    /**
     * Confirm Password is not same
     */
    ConfirmPwdNotSame,

    /**
     * Password length invalid
     */
    PwdLenInvalid,

    /**
     * Age Type is null
     */
    AgeTypeIsNull,

    /**
     * App Auth Failed
     */
    AppAuthFailed,

    /**
     * Inserting or reordering entries changes every later ordinal(), so code that depends on
     * ordinals would shift.
     */
    Unknown
}
