/*
 * Decodes the sync report reply; an absent accepted key reads as false.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class SyncReportResponse(
    val accepted: Boolean = false
)
