/*
 * Carries a config ticket decoded with kotlinx.serialization, where only ticket must be present
 * and each missing field takes its default.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigTicketResponse(
    val ticket: String,
    @SerialName("token_type")
    val tokenType: String = "",
    val header: String = "X-Config-Ticket",
    val scope: String = "config:read",
    @SerialName("expires_in")
    val expiresIn: Int = 0,
)
