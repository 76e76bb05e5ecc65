/*
 * Serializable payload pairing a Google ID token with device, language and an optional referee
 * code.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthRequest(
    val idToken: String,
    val deviceUUID: String,
    val language: String,
    val os: String,
    val deviceName: String,
    val refereeCode: String? = null
)
