package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

/**
 * Private to this file; a response without delay decodes as zero.
 */
@Serializable
private data class SelectorDelayResponse(
    val delay: Int = 0,
)
