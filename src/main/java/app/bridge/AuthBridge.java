/*
 * Connects Unity to the SDK's auth, age-check and account-binding services. Each public entry
 * point logs, starts one SDK call with an anonymous listener, and that listener routes the outcome
 * to a matching notify method. The notify method logs again and sends a '|'-separated string to a
 * named Unity callback through PlatformLog. Google and Line logins, binds and unbinds are posted
 * to the activity's UI thread, and handleActivityResult forwards activity results to the Google
 * and Line handlers. init is invoked from InitBridge during SDK start-up.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.auth.GCAgeVerification;
import com.lorvanor.sdk.auth.GCAgeVerificationListener;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.GCAuthDevice;
import com.lorvanor.sdk.auth.GCAuthEmail;
import com.lorvanor.sdk.auth.GCAuthGuest;
import com.lorvanor.sdk.auth.GCBindListener;
import com.lorvanor.sdk.auth.GCCheckBindListener;
import com.lorvanor.sdk.auth.GCLoginListener;
import com.lorvanor.sdk.auth.GCLogoutListener;
import com.lorvanor.sdk.auth.GCNeedAgeVerificationListener;
import com.lorvanor.sdk.auth.GCSendCodeListener;
import com.lorvanor.sdk.auth.Token;
import com.lorvanor.sdk.auth.google.GCAuthGoogle;
import com.lorvanor.sdk.auth.line.GCAuthLine;

import formatter.CallbackFormatter;

import java.util.List;

/**
 * 登录管理类
 */
public class AuthBridge
{
    /**
     * 登录类型
     */
    public enum LoginWay
    {
        /**
         * The constant's name is sent as a field of the login success and failure messages, so
         * renaming one changes the string Unity receives.
         */
        AutoLogin,
        Guest,
        Google,
        Line,
        Apple,
        Email,
    }

    /**
     * 需要绑定的登录类型
     */
    public enum AuthBindType
    {
        /**
         * Names are sent as they stand, in lower case, to the bind and unbind callbacks, for
         * example 'google'.
         */
        guest,
        google,
        facebook,
        line,
        device,
        email,
    }

    /**
     * Asks the SDK whether an age check is needed; an SDK failure is reported as 'not needed'
     * together with the error.
     */
    public static void checkNeedAgeVerification() {
        PlatformLog.logInfo("CheckNeedAgeVerification");
        GCAgeVerification.INSTANCE.needAgeType(new GCNeedAgeVerificationListener() {
            @Override
            public void failed(Errors errors) {
                notifyCheckNeedAgeVerificationResult(false, errors);
            }

            @Override
            public void success(boolean needAge) {
                notifyCheckNeedAgeVerificationResult(needAge, null);
            }
        });
    }

    public static void notifyCheckNeedAgeVerificationResult(boolean needVerification, Errors errors) {
        if (errors == null) {
            PlatformLog.logInfo("_GC_NotifyCheckNeedAgeVertificationResult  result = " + needVerification);
        } else {
            PlatformLog.logError("_GC_NotifyCheckNeedAgeVertificationResult  result = " + needVerification +
                    ", errors = " + PlatformLog.formatError(errors));
        }

        // Success gives '1|' or '0|' with an empty second field; failure gives '0|' followed by
        // the PlatformLog error text, so the separator is present in every case.
        String arg = (needVerification ? "1" : "0" ) + "|" + (errors != null ? PlatformLog.formatError(errors) : "");
        PlatformLog.sendUnityMessage("GoCross_CheckNeedAgeVertificationResultCallBack", arg);
    }

    /**
     * needAge is passed unchanged to the SDK as the age type; success and failure both end in
     * notifyUpdateAgeVerificationInfoResult.
     */
    public static void updateAgeVerification(int needAge) {
        PlatformLog.logInfo("GC_UpdateAgeVerificationInfo    ageType = " + needAge);
        GCAgeVerification.INSTANCE.updateAgeType(needAge, new GCAgeVerificationListener() {
            @Override
            public void failed(Errors errors) {
                notifyUpdateAgeVerificationInfoResult(false, errors);
            }

            @Override
            public void success() {
                notifyUpdateAgeVerificationInfoResult(true, null);
            }
        });
    }

    public static void notifyUpdateAgeVerificationInfoResult(boolean success, Errors errors) {
        if (errors == null) {
            PlatformLog.logInfo("_GC_NotifyUpdateAgeVertificationInfoResult  result = " + success);
        } else {
            PlatformLog.logError("_GC_NotifyUpdateAgeVertificationInfoResult  result = " + success +
                    ", errors = " + PlatformLog.formatError(errors));
        }

        // Same layout as the age-check message: '1|' on success, '0|' plus the formatted error on
        // failure.
        String arg = (success ? "1" : "0" ) + "|" + (errors != null ? PlatformLog.formatError(errors) : "");
        PlatformLog.sendUnityMessage("GoCross_UpdateAgeVertificationInfoResultCallBack", arg);
    }

    public static void showAgeVerificationWebView(final Activity activity) {
        PlatformLog.logInfo("ShowAgeVerificationWebView");
        notifyShowAgeVerificationWebViewResult(false);
    }

    public static void notifyShowAgeVerificationWebViewResult(boolean success) {
        PlatformLog.logInfo("_GC_NotifyShowAgeVerificationWebViewResult result = " + success);
        // Unlike the other age messages, this one carries only '1' or '0' and no error field.
        PlatformLog.sendUnityMessage("GoCross_ShowAgeVerificationWebViewResultCallBack", success ? "1" : "0");
    }

    public static void guestLogin() {
        PlatformLog.logInfo("GuestLogin");

        // Cancel is turned into GCError.LoginCancel, so the GCError overload of notifyLoginFailed
        // handles it while SDK failures use the Errors overload.
        GCAuthGuest.INSTANCE.login(new GCLoginListener() {
            @Override
            public void cancel() {
                notifyLoginFailed(GCError.LoginCancel, LoginWay.Guest);
            }

            @Override
            public void failed(Errors errors) {
                notifyLoginFailed(errors, LoginWay.Guest);
            }

            @Override
            public void success(Token token, String extraData) {
                notifyLoginSuccess(token, LoginWay.Guest);
            }
        });
    }

    public static void guestLoginByDevice() {
        PlatformLog.logInfo("GuestLoginByDevice");

        // Uses the device-based login but reports LoginWay.Guest, so Unity receives the same login
        // way as from guestLogin.
        GCAuthDevice.INSTANCE.login(new GCLoginListener() {
            @Override
            public void cancel() {
                notifyLoginFailed(GCError.LoginCancel, LoginWay.Guest);
            }

            @Override
            public void failed(Errors errors) {
                notifyLoginFailed(errors, LoginWay.Guest);
            }

            @Override
            public void success(Token token, String extraData) {
                notifyLoginSuccess(token, LoginWay.Guest);
            }
        });
    }

    public static void loginGoogle(final Activity activity) {
        PlatformLog.logInfo("GoogleLogin");
        // The Google sign-in is started from the UI thread; its activity result reaches the Google
        // handler through handleActivityResult.
        activity.runOnUiThread(new Runnable() { public void run() {
            GCAuthGoogle.INSTANCE.login(activity, new GCLoginListener() {
                @Override
                public void cancel() {
                    notifyLoginFailed(GCError.LoginCancel, LoginWay.Google);
                }

                @Override
                public void failed(Errors errors) {
                    // Google sign-in status 12501 means the user cancelled
                    if (errors.getError() == GCError.GoogleApiException && errors.getMessage().contains("12501")) {
                        // Both the explicit cancel and this failure case send LoginCancel, so
                        // Unity sees one cancel code for Google.
                        notifyLoginFailed(GCError.LoginCancel, LoginWay.Google);
                    } else {
                        notifyLoginFailed(errors, LoginWay.Google);
                    }
                }

                @Override
                public void success(Token token, String extraData) {
                    notifyLoginSuccess(token, LoginWay.Google);
                }
            });
        }});
    }

    public static void loginLine(final Activity activity) {
        PlatformLog.logInfo("GoogleLogin");
        // Line login follows the same UI-thread pattern as Google but has no special status
        // mapping in failed.
        activity.runOnUiThread(new Runnable() { public void run() {
            GCAuthLine.INSTANCE.login(activity, new GCLoginListener() {
                @Override
                public void cancel() {
                    notifyLoginFailed(GCError.LoginCancel, LoginWay.Line);
                }

                @Override
                public void failed(Errors errors) {
                    notifyLoginFailed(errors, LoginWay.Line);
                }

                @Override
                public void success(Token token, String extraData) {
                    notifyLoginSuccess(token, LoginWay.Line);
                }
            });
        }});
    }

    public static void emailLogin(Activity activity, String email, String password) {
        PlatformLog.logInfo("EmailLogin    email = " + email);

        // Only the email is logged; the password goes straight to the SDK.
        GCAuthEmail.INSTANCE.login(email, password, new GCLoginListener() {
            @Override
            public void cancel() {
                notifyLoginFailed(GCError.LoginCancel, LoginWay.Email);
            }

            @Override
            public void failed(Errors errors) {
                notifyLoginFailed(errors, LoginWay.Email);
            }

            @Override
            public void success(Token token, String extraData) {
                notifyLoginSuccess(token, LoginWay.Email);
            }
        });
    }

    /**
     * A successful sign-up is reported as a login success with LoginWay.Email, through the same
     * Unity callback as emailLogin.
     */
    public static void emailSignUpLogin(Activity activity, String email, String password, String verifyCode, String sendAdsInfo) {
        PlatformLog.logInfo("EmailSignUpLogin    email = " + email);

        // The password also serves as its confirmation.
        GCAuthEmail.INSTANCE.signUpEmail(email, verifyCode, password, password, new GCLoginListener() {
            @Override
            public void cancel() {
                notifyLoginFailed(GCError.LoginCancel, LoginWay.Email);
            }

            @Override
            public void failed(Errors errors) {
                notifyLoginFailed(errors, LoginWay.Email);
            }

            @Override
            public void success(Token token, String extraData) {
                notifyLoginSuccess(token, LoginWay.Email);
            }
        });
    }

    public static void sendEmailVerificationCode(String email) {
        PlatformLog.logInfo("EmailSendVerificationCode    email = " + email);

        // email is captured by the listener and echoed in both the success and failure messages,
        // so Unity can match the reply to the address.
        GCAuthEmail.INSTANCE.sendCode(email, new GCSendCodeListener() {
            @Override
            public void success() {
                notifyEmailSendVerificationCodeResult(true, email, null);
            }

            @Override
            public void failed(Errors errors) {
                notifyEmailSendVerificationCodeResult(false, email, errors);
            }
        });
    }

    public static void checkBind() {
        // On success Unity receives the bound types joined by '|', on failure the
        // CallbackFormatter error text.
        GCAuth.INSTANCE.checkBind(new GCCheckBindListener() {
            @Override
            public void success(List<String> list) {
                notifyCheckAuthBindSuccess(list);
            }

            @Override
            public void failed(Errors errors) {
                notifyCheckAuthBindFailed(errors);
            }
        });
    }

    public static void bindAuth(final Activity activity, AuthBindType authBindType) {
        PlatformLog.logInfo("BindAuth    authBindType = " + authBindType.toString());

        // Only google and line reach an SDK call here; email binding goes through
        // bindAuthForEmail, and any other value reaches no case, so no SDK call is made and Unity
        // gets no callback.
        switch (authBindType)
        {
            case google:
                activity.runOnUiThread(new Runnable() { public void run() {
                    GCAuthGoogle.INSTANCE.bind(activity, new GCBindListener() {
                        @Override
                        public void success(String type) {
                            // The reported type is the fixed constant for this branch; the type
                            // string passed in by the SDK is not used.
                            notifyAuthBindSuccess(AuthBindType.google);
                        }

                        @Override
                        public void cancel() {
                            notifyAuthBindCancel(AuthBindType.google);
                        }

                        @Override
                        public void failed(String type, Errors errors) {
                            notifyAuthBindFailed(AuthBindType.google, errors);
                        }
                    });
                }});
                break;
            case line:
                activity.runOnUiThread(new Runnable() { public void run() {
                    GCAuthLine.INSTANCE.bind(activity, new GCBindListener() {
                        @Override
                        public void success(String type) {
                            notifyAuthBindSuccess(AuthBindType.line);
                        }

                        @Override
                        public void cancel() {
                            notifyAuthBindCancel(AuthBindType.line);
                        }

                        @Override
                        public void failed(String type, Errors errors) {
                            notifyAuthBindFailed(AuthBindType.line, errors);
                        }
                    });
                }});
                break;
        }
    }

    public static void bindAuthForEmail(String email, String password, String verifyCode) {
        PlatformLog.logInfo("BindAuthForEmail    email = " + email);

        // The SDK argument order differs from this method's parameters: email, verifyCode, then
        // password.
        GCAuthEmail.INSTANCE.bind(email, verifyCode, password, new GCBindListener() {
            @Override
            public void success(String type) {
                notifyAuthBindSuccess(AuthBindType.email);
            }

            @Override
            public void cancel() {
                notifyAuthBindCancel(AuthBindType.email);
            }

            @Override
            public void failed(String type, Errors errors) {
                notifyAuthBindFailed(AuthBindType.email, errors);
            }
        });
    }

    public static void unbindAuthForEmail() {
        PlatformLog.logInfo("UnBindAuthForEmail    ");

        // Email unbinding needs no credentials and reports through the unbind callbacks with
        // AuthBindType.email.
        GCAuthEmail.INSTANCE.unbind(new GCBindListener() {
            @Override
            public void success(String type) {
                notifyAuthUnbindSuccess(AuthBindType.email);
            }

            @Override
            public void cancel() {
                notifyAuthUnbindCancel(AuthBindType.email);
            }

            @Override
            public void failed(String type, Errors errors) {
                notifyAuthUnbindFailed(AuthBindType.email, errors);
            }
        });
    }

    public static void unbindAuth(final Activity activity, AuthBindType authBindType) {
        PlatformLog.logInfo("UnBindAuth    authBindType = " + authBindType.toString());

        switch (authBindType)
        {
            case google:
                // The SDK unbind takes no Activity, but the call is still posted to the UI thread
                // like the bind path.
                activity.runOnUiThread(new Runnable() { public void run() {
                    GCAuthGoogle.INSTANCE.unbind(new GCBindListener() {
                        @Override
                        public void success(String type) {
                            notifyAuthUnbindSuccess(AuthBindType.google);
                        }

                        @Override
                        public void cancel() {
                            notifyAuthUnbindCancel(AuthBindType.google);
                        }

                        @Override
                        public void failed(String type, Errors errors) {
                            notifyAuthUnbindFailed(AuthBindType.google, errors);
                        }
                    });
                }});
                break;
            case line:
                activity.runOnUiThread(new Runnable() { public void run() {
                    GCAuthLine.INSTANCE.unbind(new GCBindListener() {
                        @Override
                        public void success(String type) {
                            notifyAuthUnbindSuccess(AuthBindType.line);
                        }

                        @Override
                        public void cancel() {
                            notifyAuthUnbindCancel(AuthBindType.line);
                        }

                        @Override
                        public void failed(String type, Errors errors) {
                            notifyAuthUnbindFailed(AuthBindType.line, errors);
                        }
                    });
                }});
                break;
        }
    }

    public static void logout() {
        PlatformLog.logInfo("Logout");

        // Unity receives only '1' or '0'; the error details of a failed logout are written to the
        // log and not sent.
        GCAuth.INSTANCE.logout(new GCLogoutListener() {
            @Override
            public void failed(Errors errors) {
                PlatformLog.logError("GC_Logout  failed.    error : " + PlatformLog.formatError(errors));
                PlatformLog.sendUnityMessage("GoCross_LogoutCallBack", "0");
            }

            @Override
            public void success() {
                PlatformLog.sendUnityMessage("GoCross_LogoutCallBack", "1");
            }
        });
    }

    public static void refreshToken()
    {
        // Both callbacks return a value, so each lambda ends with return null. A null token in the
        // success callback is reported as a failure with no error, giving '0|'.
        GCAuth.INSTANCE.refreshToken(token -> {
            if(token != null)
            {
                notifyRefreshTokenResult(true,token,null);
            }
            else
            {
                notifyRefreshTokenResult(false,null,null);
            }
            return null;
        },error -> {
            notifyRefreshTokenResult(false,null,error);

            return null;
        });
    }

    public static void autoLogin() {
        PlatformLog.logInfo("AutoLogin");

        // Restores a previous session through the SDK; every outcome is tagged LoginWay.AutoLogin.
        GCAuth.INSTANCE.autoLogin(new GCLoginListener() {
            @Override
            public void cancel() {

                notifyLoginFailed(GCError.LoginCancel, LoginWay.AutoLogin);
            }

            @Override
            public void failed(Errors errors) {
                notifyLoginFailed(errors, LoginWay.AutoLogin);
            }

            @Override
            public void success(Token token, String extraData) {
                notifyLoginSuccess(token, LoginWay.AutoLogin);
            }
        });

    }

    /**
     * Only GCAuth is initialised here. InitBridge calls this after GCCore.configure and
     * EventTracker.initEvent.
     */
    public static void init(final Activity activity) {
        GCAuth.INSTANCE.init();
    }

    /**
     * Every activity result is handed to both the Google and the Line handler, in that order; no
     * requestCode filtering happens here.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        GCAuthGoogle.INSTANCE.handleResultCode(requestCode, resultCode, data);
        GCAuthLine.INSTANCE.handleResultCode(requestCode, resultCode, data);
    }

    // ================================
    // Notify
    // ================================
    public static void notifyLoginFailed(GCError error, LoginWay loginWay) {
        PlatformLog.logError(String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s",
                error.toString(), loginWay));

        // Layout is loginWay|ordinal|name, e.g. 'Guest|<ordinal>|LoginCancel'. The number is the
        // GCError ordinal, so reordering that enum changes what Unity receives. It does not come
        // from the same source as the SDK code used by the Errors overload.
        String statusString = loginWay + "|"
                + error.ordinal() + "|"
                + error;

        PlatformLog.sendUnityMessage("GoCross_LoginFailedCallBack", statusString);
    }

    public static void notifyLoginFailed(Errors errors, LoginWay loginWay) {
        String errorStr = PlatformLog.formatError(errors);

        PlatformLog.logError(String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s",
                errorStr,
                loginWay));

        // Same three-field layout as the GCError overload, but the middle field is
        // errors.getCode() and the last is the PlatformLog error text.
        String statusString = loginWay + "|"
                + errors.getCode() + "|"
                + errorStr;

        PlatformLog.sendUnityMessage("GoCross_LoginFailedCallBack", statusString);
    }

    public static void notifyLoginSuccess(Token token, LoginWay loginWay) {
        PlatformLog.logInfo(String.format("_GC_NotifyLoginSuccess    token = %s   loginWay = %s",
                token, loginWay));

        // The token is formatted by CallbackFormatter and the login way is appended last, the
        // reverse of the failure layout, where the way comes first.
        String statusString = CallbackFormatter.formatToken(token)
                + "|" + loginWay;

        PlatformLog.sendUnityMessage("GoCross_LoginSuccessCallBack", statusString);
    }

    // 发送邮箱验证码的回调结果
    public static void notifyEmailSendVerificationCodeResult(
            boolean result, String email, Errors error) {
        // A null error means success: the success callback receives the bare email. Otherwise the
        // failure callback gets email|code|formatted error. The result flag only appears in the
        // log.
        if (error == null) {
            PlatformLog.logInfo(String.format(
                    "_GC_NotifyEmailSendVerificationCodeResult    email = [%s], result = %s",
                    email, result));

            PlatformLog.sendUnityMessage(
                    "GoCross_EmailSendVerificationCodeSuccessCallBack", email);
        } else {
            PlatformLog.logInfo(String.format(
                    "_GC_NotifyEmailSendVerificationCodeResult    email = [%s], result = %s, err = %s",
                    email, result, PlatformLog.formatError(error)));

            String errorStr = PlatformLog.formatError(error);

            String resultString = email + "|"
                    + error.getCode() + "|"
                    + errorStr;
            PlatformLog.sendUnityMessage(
                    "GoCross_EmailSendVerificationCodeFailedCallBack", resultString);
        }
    }

    public static void notifyAuthBindCancel(AuthBindType authBindType) {
        PlatformLog.logError(String.format("_GC_NotifyAuthBindCancel. authBindType = %s",
                authBindType.toString()
        ));
        PlatformLog.sendUnityMessage("GoCross_AuthBindCancelCallBack", authBindType.toString());
    }

    public static void notifyAuthBindFailed(AuthBindType authBindType, Errors errors) {
        PlatformLog.logError(String.format("_GC_NotifyAuthBindFailed. authBindType = %s  error = %s",
                authBindType.toString(), PlatformLog.formatError(errors)));

        // Four fields: type, CallbackFormatter error text, raw message and code, e.g.
        // 'google|<formatted>|<message>|<code>'.
        String resultString = authBindType + "|"
                + CallbackFormatter.formatError(errors) + "|"
                + errors.getMessage() + "|"
                + String.valueOf(errors.getCode());

        PlatformLog.sendUnityMessage("GoCross_AuthBindFailedCallBack", resultString);
    }

    public static void notifyAuthBindSuccess(AuthBindType authBindType) {
        PlatformLog.logInfo(String.format("_GC_NotifyAuthBindSuccess. authBindType = %s",
                authBindType.toString()
        ));
        PlatformLog.sendUnityMessage("GoCross_AuthBindSuccessCallBack", authBindType.toString());
    }

    public static void notifyAuthUnbindCancel(AuthBindType authBindType) {
        PlatformLog.logError(String.format("_GC_NotifyAuthUnBindCancel. authBindType = %s",
                authBindType.toString()
        ));
        PlatformLog.sendUnityMessage("GoCross_AuthUnBindCancelCallBack", authBindType.toString());
    }

    public static void notifyAuthUnbindFailed(AuthBindType authBindType, Errors errors) {
        PlatformLog.logError(String.format("_GC_NotifyAuthUnBindFailed. authBindType = %s  error = %s",
                authBindType.toString(), PlatformLog.formatError(errors)));

        // Three fields only; unlike the bind failure message, there is no trailing code.
        String resultString = authBindType + "|"
                + CallbackFormatter.formatError(errors) + "|"
                + errors.getMessage();

        PlatformLog.sendUnityMessage("GoCross_AuthUnBindFailedCallBack", resultString);
    }

    public static void notifyAuthUnbindSuccess(AuthBindType authBindType) {
        PlatformLog.logInfo(String.format("_GC_NotifyAuthUnBindSuccess. authBindType = %s",
                authBindType.toString()
        ));
        PlatformLog.sendUnityMessage("GoCross_AuthUnBindSuccessCallBack", authBindType.toString());
    }

    public static void notifyCheckAuthBindSuccess(List<String> authBindList) {
        PlatformLog.logInfo("_GC_NotifyCheckAuthBindSuccess success.");

        // ["google","line"] gives "google|line"; an empty list gives "".
        String result = String.join("|", authBindList);
        PlatformLog.sendUnityMessage("GoCross_CheckAuthBindSuccessCallBack", result);
    }

    public static void notifyCheckAuthBindFailed(Errors errors) {
        PlatformLog.logError(String.format("_GC_NotifyCheckAuthBindFailed. errorCode = %s",
                PlatformLog.formatError(errors)));
        // Uses CallbackFormatter's error format for Unity, while the log line uses PlatformLog's.
        PlatformLog.sendUnityMessage("GoCross_CheckAuthBindFailedCallBack", CallbackFormatter.formatError(errors));
    }

    public static void notifyRefreshTokenResult(boolean status, Token token, Errors errors)
    {
        // Stays empty unless status is true and a token is present, so every failure is sent as
        // 'status|' with nothing after the separator.
        String accessToken = "";
        if (status && token != null) {
            PlatformLog.logInfo("_GC_NotifyRefreshTokenResult success.");
            accessToken = token.getAccessToken();
        } else {
            PlatformLog.logError(String.format("_GC_NotifyRefreshTokenResult failed. error = %s",
                    errors != null ? PlatformLog.formatError(errors) : ""));
        }
        // The sent flag follows status alone; a true status with a null token would give '1|'.
        String resultStatus = status ? "1" : "0";
        String resultString = resultStatus + "|"
                + accessToken;
        PlatformLog.sendUnityMessage("GoCross_RefreshTokenCallBack", resultString);
    }
}
