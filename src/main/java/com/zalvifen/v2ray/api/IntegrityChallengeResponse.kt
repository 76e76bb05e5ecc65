package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response to an integrity challenge request.
 */
@Serializable
data class IntegrityChallengeResponse(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("request_hash") val requestHash: String,
    @SerialName("expires_in") val expiresIn: Long = 0,
    val mode: String = "report_only",
)
