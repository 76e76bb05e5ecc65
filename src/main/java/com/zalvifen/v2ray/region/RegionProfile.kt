/*
 * Maps a country code, ignoring case and surrounding spaces, to a profile: CN and IR get their
 * own, and anything else or null gets GLOBAL.
 */
package com.zalvifen.v2ray.region

import java.util.Locale

enum class RegionProfile(val wireName: String) {
    CN("cn"),
    IR("ir"),
    GLOBAL("global");

    companion object {
        fun fromCountryCode(countryCode: String?): RegionProfile {
            return when (countryCode?.trim()?.uppercase(Locale.US)) {
                "CN" -> CN
                "IR" -> IR
                else -> GLOBAL
            }
        }
    }
}
