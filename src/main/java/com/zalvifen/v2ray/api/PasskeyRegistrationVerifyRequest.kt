package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Verifies a passkey registration: the session, a device name and the credential response. */
@Serializable data class PasskeyRegistrationVerifyRequest(
    val sessionId: String,
    val deviceName: String,
    val response: JsonElement
)
