package com.zalvifen.v2ray

/**
 * Rule lines to preview; empty by default.
 */
internal data class RoutingRulesPreview(
    val rules: List<String> = emptyList(),
)
