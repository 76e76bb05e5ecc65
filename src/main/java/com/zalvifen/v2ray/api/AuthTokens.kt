package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * The session's tokens, as the sign-in responses carry them and the session store keeps them.
 * runtimeApi is the backend URL the session may be served from; absent means none.
 */
@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val runtimeApi: String? = null,
)
