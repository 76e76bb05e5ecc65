/*
 * Holds one lookup outcome; regionProfileName is taken from the profile's wire name, and
 * failureReason stays null on success.
 */
package com.zalvifen.v2ray.region

data class RegionProfileResult(
    val countryCode: String?,
    val regionProfile: RegionProfile,
    val source: String,
    val database: String,
    val failureReason: String? = null,
) {
    val regionProfileName: String = regionProfile.wireName
}
