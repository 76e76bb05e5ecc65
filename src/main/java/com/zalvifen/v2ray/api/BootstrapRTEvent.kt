package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bootstrap RTT telemetry event.
 *
 * @param eventId Unique event ID
 * @param createdAt Event timestamp
 * @param type Event type, "bootstrap_attempt" by default
 * @param appVersion App version
 * @param country Country code
 * @param region Region/state
 * @param asn Autonomous System Number
 * @param isp ISP name
 * @param network Network type
 * @param carrier Mobile carrier
 * @param channel Delivery channel
 * @param urlId URL identifier
 * @param dnsMs DNS resolution time (ms)
 * @param tcpMs TCP connection time (ms)
 * @param tlsMs TLS handshake time (ms)
 * @param httpMs HTTP request time (ms)
 * @param status Response status code
 * @param bytes Bytes downloaded
 * @param signatureOk Signature verification result
 * @param versionOk Version check result
 * @param cacheHit Whether result was cached
 * @param error Error type, "NONE" by default
 * @param ipFamily IP family
 * @param retryIndex Retry attempt index (0-based)
 */
@Serializable
data class BootstrapRTEvent(
    @SerialName("event_id")
    val eventId: String,
    @SerialName("created_at")
    val createdAt: Long,
    val type: String = "bootstrap_attempt",
    @SerialName("app_ver")
    val appVersion: String,
    val country: String? = null,
    val region: String? = null,
    val asn: Long? = null,
    val isp: String? = null,
    val network: String? = null,
    val carrier: String? = null,
    val channel: String,
    @SerialName("url_id")
    val urlId: String,
    @SerialName("dns_ms")
    val dnsMs: Long = 0,
    @SerialName("tcp_ms")
    val tcpMs: Long = 0,
    @SerialName("tls_ms")
    val tlsMs: Long = 0,
    @SerialName("http_ms")
    val httpMs: Long = 0,
    val status: Int = 0,
    val bytes: Long = 0,
    @SerialName("sig_ok")
    val signatureOk: Boolean = false,
    @SerialName("version_ok")
    val versionOk: Boolean = false,
    @SerialName("cache_hit")
    val cacheHit: Boolean = false,
    val error: String = "NONE",
    @SerialName("ip_family")
    val ipFamily: String? = null,
    @SerialName("retry_index")
    val retryIndex: Int = 0
)
