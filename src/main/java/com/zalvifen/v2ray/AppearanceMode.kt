/*
 * The user's theme choice, which can be serialized in settings.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
enum class AppearanceMode {
    System,
    Light,
    Dark,
}
