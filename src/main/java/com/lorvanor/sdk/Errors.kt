/*
 * Carries a GCError kind with an optional message and code; @JvmOverloads lets Java callers leave
 * out the trailing defaults.
 */
package com.lorvanor.sdk

/**
 * An SDK failure: the kind of error, a message and a numeric code (0 when there is none).
 */
class Errors @JvmOverloads constructor(
    val error: GCError,
    val message: String = "",
    val code: Long = 0
) {
    override fun toString(): String = "Errors(error=$error, message=$message, code=$code)"
}
