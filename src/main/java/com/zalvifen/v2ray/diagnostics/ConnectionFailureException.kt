/*
 * Exception tagged with a failure category and stage for the diagnostics helpers.
 */
package com.zalvifen.v2ray.diagnostics

class ConnectionFailureException(
    val category: ConnectionFailureCategory,
    val stage: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
