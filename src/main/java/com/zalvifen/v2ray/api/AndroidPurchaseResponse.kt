/*
 * Serializable purchase result where only code is required; the other fields default to null or
 * false when missing from the input.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class AndroidPurchaseResponse(
    val code: Int,
    val orderId: String? = null,
    val processed: Boolean = false,
    val alreadyProcessed: Boolean = false,
    val planSku: String? = null,
    val months: Int? = null,
    val expireTime: Long? = null,
    val message: String? = null
)
