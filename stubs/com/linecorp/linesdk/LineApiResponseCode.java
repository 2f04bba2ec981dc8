/*
 * Stand-in for the LINE SDK (not served here): the outcome of a LINE login, as read from the
 * intent the LINE app returns. Only what GCAuthLine uses.
 */
package com.linecorp.linesdk;

/**
 * The SDK defines more codes.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    /** The LINE app answered with an error, or with nothing readable. */
    INTERNAL_ERROR
}
