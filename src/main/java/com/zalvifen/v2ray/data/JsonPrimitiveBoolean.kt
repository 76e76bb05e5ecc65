/*
 * Reads a JSON primitive's content as a boolean, ignoring case, and yields null for any other
 * text.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.json.JsonPrimitive

internal val JsonPrimitive.booleanOrNull: Boolean?
    get() = when (content.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
