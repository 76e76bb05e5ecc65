/*
 * Holds a serializable update index with a schema version, a channel, a string-to-string manifest
 * map and an optional signature.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing key decodes as version 1, an empty value or no
 * signature.
 */
@Serializable
data class AppUpdateIndex(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val channel: String = "",
    val manifests: Map<String, String> = emptyMap(),
    val signature: MetaPayloadSignature? = null,
)
