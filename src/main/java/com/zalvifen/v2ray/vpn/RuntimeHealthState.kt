/*
 * Phases a runtime health snapshot can report, from idle through connection attempts, degradation
 * and recovery to failure.
 */
package com.zalvifen.v2ray.vpn

enum class RuntimeHealthState {
    IDLE,
    BOOTSTRAPPING,
    AUTHENTICATING,
    FETCHING_CONFIG,
    STARTING_CORE,
    TUN_UP,
    PROBING,
    CONNECTED,
    DEGRADED,
    RECONNECTING,
    OFFLINE_SURVIVAL,
    FAILED
}
