/*
 * Serializable verification request with session and device details; response stays raw JSON, so
 * its structure is not checked here.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PasskeyVerifyRequest(
    val sessionId: String,
    val deviceUUID: String,
    val response: JsonElement,
    val language: String,
    val os: String,
    val deviceName: String,
)
