package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for integrity verification.
 *
 * Most fields keep their camelCase names on the wire. `challenge_id`, `gms_available`,
 * `integrity_available` and `failure_reason` are snake_case, so each of those carries
 * an explicit serial name.
 */
@Serializable
data class IntegrityVerifyRequest(
    @SerialName("challenge_id") val challengeId: String,
    val token: String = "",
    val deviceUUID: String,
    val channel: String,
    val appVersion: String,
    val versionCode: Long,
    val action: String,
    val packageName: String,
    val signingCertSha256: String,
    val localVerdict: String,
    @SerialName("gms_available") val gmsAvailable: Boolean,
    @SerialName("integrity_available") val integrityAvailable: Boolean,
    @SerialName("failure_reason") val failureReason: String = "",
)
