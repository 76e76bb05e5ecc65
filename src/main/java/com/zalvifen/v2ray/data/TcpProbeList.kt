/*
 * Serializable probe list of versioned groups with snake_case keys for schema version and TTL, and
 * defaults for every field, including a 600-second TTL.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TcpProbeList(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val version: Long = 0,
    @SerialName("ttl_seconds") val ttlSeconds: Int = 600,
    val groups: List<TcpProbeGroup> = emptyList(),
    val payloadHash: String = "",
)
