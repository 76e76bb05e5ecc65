/*
 * Holds a core configuration payload decoded with kotlinx.serialization; every field has a
 * default, so an empty object decodes, and signature stays null when absent.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class CoreConfigResponse(
    val runtime: String = "mihomo",
    val payloadFormat: String = "yaml",
    val payload: String = "",
    val versionCode: Long = 0,
    val payloadHash: String = "",
    val signature: MetaPayloadSignature? = null,
)
