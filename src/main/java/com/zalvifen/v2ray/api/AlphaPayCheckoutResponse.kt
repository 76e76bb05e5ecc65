/*
 * Serializable checkout reply with a required code; order ID, URL and message default to null when
 * absent.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class AlphaPayCheckoutResponse(
    val code: Int,
    val orderId: String? = null,
    val url: String? = null,
    val message: String? = null,
)
