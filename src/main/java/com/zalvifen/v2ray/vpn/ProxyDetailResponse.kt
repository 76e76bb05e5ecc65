/*
 * Holds a serializable response whose string list falls back to empty when the input omits it.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable data class ProxyDetailResponse(val all:List<String> = emptyList())
