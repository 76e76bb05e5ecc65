/*
 * Serializable signature record; every field has a default, with algorithm set to Ed25519, for
 * keys absent from input.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class MetaPayloadSignature(
    val keyId: String = "",
    val algorithm: String = "Ed25519",
    val publicKey: String = "",
    val signature: String = "",
    val signatureInput: String = "",
)
