/*
 * Holds one server node's details for kotlinx.serialization encoding and decoding.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name; other missing fields take their empty, zero or false
 * defaults.
 */
@Serializable
data class VpnNode(
    val id: Int,
    val name: String,
    val countryCode: String = "",
    val region: String = "",
    val city: String = "",
    val address: String = "",
    val port: Int = 0,
    val protocolType: String = "",
    val network: String = "",
    val groupId: Int = 0,
    val status: Int = 0,
    val usergroup: Int = 0,
    val trial: Boolean = false,
    val isValid: Boolean = false
)
