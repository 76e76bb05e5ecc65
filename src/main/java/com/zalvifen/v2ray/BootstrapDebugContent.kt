/*
 * Pairs a short summary with the raw bootstrap JSON it describes.
 */
package com.zalvifen.v2ray

internal data class BootstrapDebugContent(
    val summary: String,
    val bootstrapJson: String
)
