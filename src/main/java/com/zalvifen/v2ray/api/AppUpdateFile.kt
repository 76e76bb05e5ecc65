/*
 * Holds one update file's metadata decoded with kotlinx.serialization; snake_case JSON keys map to
 * properties, and any absent key decodes to an empty string or zero.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateFile(
    val url: String = "",
    val sha256: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("signing_cert_sha256") val signingCertSha256: String = "",
    @SerialName("package_name") val packageName: String = "",
    @SerialName("update_mode") val updateMode: String = "",
)
