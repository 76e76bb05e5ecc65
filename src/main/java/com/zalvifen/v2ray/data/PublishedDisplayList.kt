/*
 * A version number and its display servers, for kotlinx serialization.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class PublishedDisplayList(
    val version: Long = 0L,
    val servers: List<PublishedDisplayServer> = emptyList()
)
