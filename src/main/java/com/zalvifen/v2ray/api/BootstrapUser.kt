/*
 * Immutable, serializable record of one user's account fields.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input lacking any key still decodes.
 */
@Serializable
data class BootstrapUser(
    val id: Int = 0,
    val email: String = "",
    val uuid: String = "",
    val username: String = "",
    val usergroup: Int = 0,
    val status: Int = 0,
    val language: String = "en"
)
