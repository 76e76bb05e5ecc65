/*
 * Serializable set of four local DNS choices, stored by constant name.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
enum class LocalDnsOverride {
    Auto,
    System,
    Regional,
    Custom,
}
