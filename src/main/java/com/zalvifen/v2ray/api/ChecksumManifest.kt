package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Signed checksum manifest.
 */
@Serializable
data class ChecksumManifest(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("generated_at") val generatedAt: String = "",
    val environment: String = "prod",
    val items: List<ManifestItem> = emptyList(),
    @SerialName("signature_algorithm") val signatureAlgorithm: String = "Ed25519",
    @SerialName("signature_key_id") val signatureKeyId: String = "",
    @SerialName("sig") val signature: String = "",
)
