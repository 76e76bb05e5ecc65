/*
 * Serializable controller delay reply, where delay is 0 if the field is absent.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
internal data class ControllerDelayResponse(
    val delay: Int = 0
)
