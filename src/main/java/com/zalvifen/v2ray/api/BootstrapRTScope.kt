package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Runtime scope: country, region, ASN/ISP, platform and app version.
 *
 * Fields left unset default to empty values ("GLOBAL" for the country,
 * "android" for the platform).
 */
@Serializable
data class BootstrapRTScope(
    val country: String = "GLOBAL",
    val region: String = "",
    val asn: Long? = null,
    val isp: String = "",
    val platform: String = "android",
    @SerialName("app_ver") val appVersion: String = "",
)
