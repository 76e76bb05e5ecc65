package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/** The backend's integrity verdict for one attestation. */
@Serializable
data class IntegrityVerifyResponse(
    val decision: String,
    val risk: String? = null,
    val trusted: Boolean = false,
    val reason: String? = null,
)
