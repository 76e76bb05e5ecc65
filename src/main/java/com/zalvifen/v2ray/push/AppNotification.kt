/*
 * Serializable notification record with optional text, arbitrary JSON data and a read flag.
 */
package com.zalvifen.v2ray.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing fields decode to their defaults, so a missing received_at becomes the time of decoding.
 */
@Serializable
data class AppNotification(
    val id: String,
    val title: String? = null,
    val body: String? = null,
    val data: Map<String, JsonElement> = emptyMap(),
    @SerialName("received_at") val receivedAtMillis: Long = System.currentTimeMillis(),
    val read: Boolean = false,
)
