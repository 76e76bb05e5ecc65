/*
 * Maps a region profile, given as an enum or a string, to a DNS profile, with GLOBAL for any
 * unknown or null string.
 */
package com.zalvifen.v2ray.vpn

import com.zalvifen.v2ray.region.RegionProfile
import java.util.Locale

/**
 * DNS posture selected from the resolved region profile.
 */
enum class DnsProfile(val wireName: String) {
    CN("cn"),
    GLOBAL("global"),
    IR("ir");

    companion object {
        /**
         * Trims and lowercases with Locale.US, so " IR " gives IR, while null or "us" gives
         * GLOBAL.
         */
        fun fromWireName(value: String?): DnsProfile = when (value?.trim()?.lowercase(Locale.US)) {
            "cn" -> CN
            "ir" -> IR
            else -> GLOBAL
        }

        fun fromRegionProfile(profile: String?): DnsProfile = fromWireName(profile)

        fun fromRegionProfile(profile: RegionProfile): DnsProfile = when (profile) {
            RegionProfile.CN -> CN
            RegionProfile.IR -> IR
            RegionProfile.GLOBAL -> GLOBAL
        }
    }
}
