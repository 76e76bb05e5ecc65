/*
 * Serializable payment plan with a sku, month count and rmb prices.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Name and discount may be absent when decoding, but discountedRmb may not.
 */
@Serializable
data class RmbPaymentPlan(
    val sku: String,
    val month: Int,
    val rmb: Double,
    val name: String = "",
    val discount: Double = 1.0,
    val discountedRmb: Double
)
