/*
 * Holds one manifest entry read from JSON; every field has a default, so missing keys decode to
 * zero or empty strings, and four fields use snake_case JSON names.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManifestItem(
    val t: Int = 0,
    val k: String = "",
    val p: String = "",
    val v: Long = 0L,
    val sha: String = "",
    val size: Long = 0L,
    val fmt: String = "",
    @SerialName("base_v") val baseVersion: Long = 0L,
    @SerialName("target_v") val targetVersion: Long = 0L,
    @SerialName("base_sha") val baseSha: String = "",
    @SerialName("target_sha") val targetSha: String = "",
)
