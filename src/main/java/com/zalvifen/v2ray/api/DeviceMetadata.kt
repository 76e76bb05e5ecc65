/*
 * Holds a device's identifier, operating system, display name and language as plain strings.
 */
package com.zalvifen.v2ray.api

data class DeviceMetadata(
    val deviceUUID: String,
    val os: String,
    val deviceName: String,
    val language: String,
)
