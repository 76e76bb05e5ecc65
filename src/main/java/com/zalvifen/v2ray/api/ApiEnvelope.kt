package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/** The server wraps every response as { code, data, message }. */
@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val data: T? = null,
    val message: String? = null,
)
