/*
 * Stand-in for the LINE SDK (not served here): the access token the LINE app hands back after a
 * login; the backend reads the LINE account from it.
 */
package com.linecorp.linesdk;

/**
 * Unlike the SDK's, keeps no expiry.
 */
public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
