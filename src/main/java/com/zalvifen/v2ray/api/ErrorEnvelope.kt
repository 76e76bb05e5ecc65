/*
 * Serializable error body whose code and message decode to null when absent.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(
    val code: Int? = null,
    val message: String? = null
)
