package com.zalvifen.v2ray.api

/** Errors raised by the API layer. [Backend] carries the server's own `message`. */
sealed class ApiError(message: String) : Exception(message) {
    /** The session is no longer valid. */
    data object Unauthorized : ApiError("Your session expired. Sign in again.")

    /** The backend rejected authentication with the given code. */
    data class AuthCode(val code: Int) :
        ApiError("Authentication failed with code $code.")

    /** The account already has the maximum number of devices. */
    data class DeviceLimit(val activeCount: Int?, val limit: Int?) : ApiError(
        if (activeCount != null && limit != null) "Device limit reached: $activeCount/$limit."
        else "Device limit reached."
    )

    /** An error reported by the backend; the message is shown as-is. */
    data class Backend(val code: Int, override val message: String) : ApiError(message)

    /** `data` was absent where one was required. */
    data object MissingData : ApiError("The server response did not include data.")

    /** A sign-in response returned no session tokens. */
    data object MissingTokens : ApiError("The sign-in response did not include tokens.")

    /**
     * The response body could not be read. Unlike Backend and AuthCode it carries no code, so
     * callers can only show this fixed message; being a data object, every instance compares
     * equal.
     */
    data object InvalidResponse : ApiError("The server response could not be read.")
}
