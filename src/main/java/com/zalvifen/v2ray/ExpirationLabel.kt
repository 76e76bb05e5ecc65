/*
 * Pairs the display text for an expiration with whether it has already passed.
 */
package com.zalvifen.v2ray

data class ExpirationLabel(
    val text: String,
    val expired: Boolean
)
