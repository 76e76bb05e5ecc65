/*
 * Serializable subscription record whose fields all default to zero or false.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent from the input.
 */
@Serializable
data class BootstrapSubscription(
    val usergroup: Int = 0,
    val status: Int = 0,
    val expireTime: Long = 0L,
    val dataPlan: Long = 0L,
    val usedTraffic: Long = 0L,
    val trafficResetDay: Int = 0,
    val expired: Boolean = false,
    val overLimit: Boolean = false
)
