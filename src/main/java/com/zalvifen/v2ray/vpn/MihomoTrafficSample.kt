/*
 * Upload and download rates in Mbps, both zero by default.
 */
package com.zalvifen.v2ray.vpn

data class MihomoTrafficSample(
    val uploadMbps: Double = 0.0,
    val downloadMbps: Double = 0.0,
)
