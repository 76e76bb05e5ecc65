package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

/**
 * Serializable, so renaming a constant changes the stored or sent value.
 */
@Serializable
enum class RoutingMode {
    Global,
    Rule,
}
