/*
 * Holds an app update manifest decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing keys still decodes, with empty strings, zero
 * codes, false flags, empty collections or a null signature.
 */
@Serializable
data class AppUpdateManifest(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val platform: String = "",
    val version: String = "",
    @SerialName("version_code") val versionCode: Long = 0,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    val mandatory: Boolean = false,
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Long = 0,
    val files: Map<String, AppUpdateFile> = emptyMap(),
    @SerialName("release_notes") val releaseNotes: List<String> = emptyList(),
    val signature: MetaPayloadSignature? = null,
)
