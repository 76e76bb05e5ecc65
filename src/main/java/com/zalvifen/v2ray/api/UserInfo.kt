/*
 * Holds a user's account record decoded via kotlinx.serialization and derives total used traffic
 * and whether expiry lies ahead.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: Int,
    val email: String,
    val uuid: String,
    val username: String? = null,
    val usergroup: Int,
    val status: Int,
    val dataPlan: Long,
    val d: Long,            // used traffic bytes
    val u: Long,            // used traffic bytes
    val trafficResetDay: Int = 0,
    val expireTime: Long,   // unix timestamp in seconds
    val createdAt: Long? = null,
    val language: String? = null,
    val affBy: String? = null,
    val affBalance: Double? = null,
    val subscription: String? = null
) {
    /**
     * Sums d and u, so d = 300 and u = 200 give 500.
     */
    val usedTrafficBytes: Long
        get() = d + u
    /**
     * Milliseconds are divided by 1000 to match the seconds in expireTime; equality already counts
     * as inactive.
     */
    val isSubscriptionActive: Boolean
        get() = expireTime > System.currentTimeMillis() / 1000
}
