/*
 * A serializable runtime resource index in which every field has a default, so JSON missing any
 * key still decodes, taking these values.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeResourceIndex(
    val runtime: String = "mihomo",
    val payloadFormat: String = "clash-json",
    val versionCode: Long = 0L,
    val payloadHash: String = "",
    val changed: Boolean = true,
    val endpoint: String = "",
)
