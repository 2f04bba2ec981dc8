/*
 * Stand-in for the LINE SDK (not served here). A login is an activity of the LINE app: the intent
 * below is addressed to it, carrying the channel id and scope codes; the LINE app answers with an
 * intent holding a response code (a LineApiResponseCode name) and, on success, an access token.
 * Whoever plays the LINE app (the example, a test) uses the EXTRA_ names here.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public final class LineLoginApi {
    /** The LINE app's package and its login action. */
    public static final String LINE_APP_PACKAGE = "jp.naver.line.android";
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.action.LOGIN";

    /** Sent to the LINE app. */
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.extra.CHANNEL_ID";
    public static final String EXTRA_SCOPES = "com.linecorp.linesdk.extra.SCOPES";
    public static final String EXTRA_CALLER_PACKAGE = "com.linecorp.linesdk.extra.CALLER_PACKAGE";

    /** Returned by the LINE app. */
    public static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.extra.RESPONSE_CODE";
    public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.extra.ACCESS_TOKEN";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        // Addresses the LINE app directly, unlike the SDK, whose intent opens the SDK's own login
        // activity in the calling app, which then uses the LINE app or a browser.
        return new Intent(ACTION_LOGIN)
                .setPackage(LINE_APP_PACKAGE)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
    }

    /** No answer (the user backed out of the LINE app) is a cancel. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        // The SDK answers a null intent with INTERNAL_ERROR, not CANCEL.
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(String.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE)));
        } catch (IllegalArgumentException e) {
            code = LineApiResponseCode.INTERNAL_ERROR;
        }
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        LineCredential credential = code == LineApiResponseCode.SUCCESS && token != null
                ? new LineCredential(new LineAccessToken(token)) : null;
        return new LineLoginResult(code, credential);
    }
}
