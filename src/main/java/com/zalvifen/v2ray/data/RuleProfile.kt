/*
 * Rule profiles, each paired with its wire string.
 */
package com.zalvifen.v2ray.data

import java.util.Locale

enum class RuleProfile(val wireName: String) {
    CN_LITE("cn-lite"),
    GLOBAL("global"),
    IR("ir");

    companion object {
        /**
         * Case and surrounding spaces are ignored, "cn" also maps to CN_LITE, and null or unknown
         * input gives GLOBAL.
         */
        fun fromWireName(value: String?): RuleProfile = when (value?.trim()?.lowercase(Locale.US)) {
            "cn-lite", "cn" -> CN_LITE
            "ir" -> IR
            else -> GLOBAL
        }
    }
}
