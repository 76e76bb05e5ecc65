package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding succeed when "urls" is absent.
 */
@Serializable
internal data class BootstrapUrlCache(
    val urls: List<String> = emptyList(),
)
