package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Request body for an integrity challenge.
 */
@Serializable
data class IntegrityChallengeRequest(
    val deviceUUID: String,
    val channel: String,
    val appVersion: String,
    val versionCode: Long,
    val action: String,
    val packageName: String,
    val signingCertSha256: String,
    val localVerdict: String,
)
