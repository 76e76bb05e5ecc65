/*
 * Serializable reply with a required integer code; every other field defaults to null when absent.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthVerifyResponse(
    val code: Int,
    val params: AuthTokens? = null,
    val activeCount: Int? = null,
    val limit: Int? = null,
    val message: String? = null
)
