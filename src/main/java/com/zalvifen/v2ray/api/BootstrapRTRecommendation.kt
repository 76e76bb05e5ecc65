/*
 * Holds a bootstrap recommendation payload as a serializable data class, mapping snake_case keys
 * such as schema_version to its properties.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing, and an absent signature decodes as null.
 */
@Serializable
data class BootstrapRTRecommendation(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("generated_at") val generatedAt: Long = 0L,
    @SerialName("ttl_seconds") val ttlSeconds: Int = 0,
    val scope: BootstrapRTScope = BootstrapRTScope(),
    val channels: List<BootstrapRTChannel> = emptyList(),
    val signature: MetaPayloadSignature? = null
)
