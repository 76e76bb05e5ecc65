/*
 * Describes a named regional group of display server nodes, serializable with
 * kotlinx.serialization.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes.
 */
@Serializable
data class DisplayServerGroup(
    val id: String = "",
    val name: String = "",
    val region: String = "",
    val count: Int = 0,
    val nodes: List<DisplayServerNode> = emptyList(),
)
