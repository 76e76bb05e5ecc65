package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

/**
 * Checksums and config version of the runtime artifacts that Android caches
 * alongside the active core config and probe list.
 */
@Serializable
data class RuntimeArtifactMetadata(
    val displayChecksum: String = "",
    val configChecksum: String = "",
    val probeChecksum: String = "",
    val regionChecksum: String = "",
    val configVersion: Long = 0,
    val updatedAt: String = "",
)
