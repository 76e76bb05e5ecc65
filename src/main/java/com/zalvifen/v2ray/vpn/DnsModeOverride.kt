/*
 * Serializable DNS mode choice; each constant carries its own lowercase hyphenated string.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
enum class DnsModeOverride(val wireName: String) {
    Auto("auto"),
    FakeIp("fake-ip"),
    RedirHost("redir-host"),
}
