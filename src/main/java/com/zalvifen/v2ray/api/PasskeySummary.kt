/*
 * Serializable passkey record; deviceName and lastUsed take default values when absent from input.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class PasskeySummary(
    val id: String,
    val deviceName: String = "",
    val lastUsed: Long = 0,
)
