/*
 * Serializable checkout request carrying a SKU, a pay type that defaults to ALIPAY, and an
 * optional callback.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class AlphaPayCheckoutRequest(
    val sku: String,
    val payType: String = "ALIPAY",
    val callback: String? = null,
)
