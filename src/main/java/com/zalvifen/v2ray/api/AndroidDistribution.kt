/*
 * Ties two Android distribution channels to a manifest key and a default update mode, with lookup
 * by channel string.
 */
package com.zalvifen.v2ray.api

enum class AndroidDistribution(
    val appChannel: String,
    val manifestKey: String,
    val defaultUpdateMode: String,
) {
    GOOGLE_PLAY(
        appChannel = "google_play",
        manifestKey = "android-play-arm64",
        defaultUpdateMode = "play_store",
    ),
    SIDELOAD(
        appChannel = "sideload",
        manifestKey = "android-sideload-arm64",
        defaultUpdateMode = "apk",
    ),
    ;

    companion object {
        /**
         * Only an exact, case-sensitive match on "google_play" gives GOOGLE_PLAY; every other
         * string, empty included, falls back to SIDELOAD.
         */
        fun fromAppChannel(appChannel: String): AndroidDistribution {
            return if (appChannel == GOOGLE_PLAY.appChannel) GOOGLE_PLAY else SIDELOAD
        }
    }
}
