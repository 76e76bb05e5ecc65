/*
 * Holds a serializable request payload in which only path and platform must be given; every other
 * field defaults to empty or zero.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three SerialName fields use snake_case keys when encoded.
 */
@Serializable
data class ConfigTicketRequest(
    val path: String,
    val platform: String,
    val region: String = "",
    val runtime: String = "",
    @SerialName("config_version") val configVersion: String = "",
    val channel: String = "",
    val env: String = "",
    @SerialName("version_code") val versionCode: Long = 0L,
    @SerialName("package_name") val packageName: String = ""
)
