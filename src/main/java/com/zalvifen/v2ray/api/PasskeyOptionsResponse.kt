package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The server's options plus the opaque sessionId to echo back on verify. */
@Serializable data class PasskeyOptionsResponse(
    val sessionId: String,
    val options: JsonElement
)
