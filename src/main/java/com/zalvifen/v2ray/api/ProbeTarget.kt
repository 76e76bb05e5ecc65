/*
 * Serializable probe target whose absent fields decode to defaults, such as method GET and no
 * regions.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class ProbeTarget(
    val id: String = "",
    val type: String = "",
    val url: String = "",
    val method: String = "GET",
    val regions: List<String> = emptyList()
)
