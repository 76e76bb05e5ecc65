/*
 * Describes a bootstrap control document that kotlinx.serialization decodes: API and manifest
 * endpoint lists, an update string, TXT domains, resolver lists grouped by key, and signature
 * metadata.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ControlBootstrap(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("signature_version") val signatureVersion: Int = 0,
    val canonicalization: String = "",
    @SerialName("signed_fields") val signedFields: List<String> = emptyList(),
    val version: Long = 0,
    val env: String = "prod",
    val api: List<String> = emptyList(),
    val manifest: List<String> = emptyList(),
    val update: String = "",
    @SerialName("txt_domains") val txtDomains: List<String> = emptyList(),
    val resolvers: Map<String, List<String>> = emptyMap(),
    @SerialName("signature_algorithm") val signatureAlgorithm: String = "Ed25519",
    @SerialName("signature_key_id") val signatureKeyId: String = "",
    @SerialName("sig") val signature: String = "",
    @SerialName("sig_v2") val signatureV2: String = ""
)
