package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

/**
 * A response without delay decodes as zero.
 */
@Serializable
internal data class SelectorDelayResponse(
    val delay: Int = 0,
)
