/*
 * Maps any Throwable to a failure category and a short reason text; a ConnectionFailureException
 * supplies its own category and stage, while other errors are sorted by type or get the caller's
 * fallback.
 */
package com.zalvifen.v2ray.diagnostics

import com.zalvifen.v2ray.api.ApiError
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun Throwable.connectionFailureCategory(
    default: ConnectionFailureCategory,
): ConnectionFailureCategory =
    when {
        this is ConnectionFailureException -> category
        this is ApiError.Unauthorized ||
            this is ApiError.Backend ||
            this is ApiError.InvalidResponse ||
            this is ApiError.MissingData ||
            this is ApiError.MissingTokens ||
            this is ApiError.AuthCode ||
            this is ApiError.DeviceLimit -> ConnectionFailureCategory.AUTH_BACKEND
        // This branch must come before the IOException branch, since UnknownHostException is an
        // IOException.
        this is UnknownHostException -> ConnectionFailureCategory.DNS
        this is SocketTimeoutException || this is IOException -> default
        else -> default
    }

fun Throwable.connectionFailureStage(default: String): String =
    (this as? ConnectionFailureException)?.stage ?: default

/**
 * For example, IOException("reset") with no stage gives "IOException: reset"; messages are cut to
 * 160 characters.
 */
fun failureReason(error: Throwable): String =
    error.connectionFailureStage(error.javaClass.simpleName.ifBlank { "UNKNOWN" }) +
        error.message?.takeIf { it.isNotBlank() }?.let { ": ${it.take(160)}" }.orEmpty()
