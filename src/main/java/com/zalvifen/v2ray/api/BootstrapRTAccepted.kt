/*
 * Serializable reply whose accepted count defaults to zero when that field is missing.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapRTAccepted(
    val accepted: Int = 0
)
