/*
 * Serializable request body carrying a push token with its platform and locale.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(val token: String, val platform: String, val locale: String)
