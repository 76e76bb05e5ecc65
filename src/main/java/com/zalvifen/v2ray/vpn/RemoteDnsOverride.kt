/*
 * Lists the two serializable remote DNS choices, which kotlinx encodes by their constant names.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable enum class RemoteDnsOverride{Auto,CustomDoh}
