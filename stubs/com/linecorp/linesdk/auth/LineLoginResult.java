/*
 * Stand-in for the LINE SDK (not served here): the outcome of a login, read from the LINE app's
 * answer by LineLoginApi.getLoginResultFromIntent.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineCredential lineCredential;

    LineLoginResult(LineApiResponseCode responseCode, LineCredential lineCredential) {
        this.responseCode = responseCode;
        this.lineCredential = lineCredential;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** Null unless the login succeeded with a token. */
    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
