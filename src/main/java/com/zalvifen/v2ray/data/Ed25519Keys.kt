/*
 * Builds a Java PublicKey from raw Ed25519 bytes by prepending a fixed X.509 header. It first
 * makes sure Bouncy Castle is registered at top priority, then falls back to other providers
 * offering Ed25519, except AndroidKeyStore.
 */
package com.zalvifen.v2ray.data

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Security
import java.security.spec.X509EncodedKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

private const val BC_PROVIDER_NAME = "BC"

// SubjectPublicKeyInfo prefix for an Ed25519 public key:
// SEQUENCE { SEQUENCE { OID 1.3.101.112 } BIT STRING(32) }
private val ED25519_X509_PREFIX = byteArrayOf(
    0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70,
    0x03, 0x21, 0x00
)

fun ed25519PublicKey(rawPublicKey: ByteArray): PublicKey {
    val spec = X509EncodedKeySpec(ED25519_X509_PREFIX + rawPublicKey)
    ensureBouncyCastleProvider()

    return try {
        KeyFactory.getInstance("Ed25519", BC_PROVIDER_NAME).generatePublic(spec)
    } catch (e: Throwable) {
        // Each remaining provider is tried in registration order, and the first key produced is
        // returned; individual failures are ignored.
        val provider = Security.getProviders("KeyFactory.Ed25519")
            .orEmpty()
            .filterNot { it.name.equals("AndroidKeyStore", ignoreCase = true) }
            .firstNotNullOfOrNull { p ->
                runCatching { KeyFactory.getInstance("Ed25519", p).generatePublic(spec) }.getOrNull()
            }
        provider ?: throw IllegalStateException("No usable Ed25519 KeyFactory provider.")
    }
}

private fun ensureBouncyCastleProvider() {
    val existing = Security.getProvider(BC_PROVIDER_NAME)
    if (existing?.javaClass?.name == BouncyCastleProvider::class.java.name) return
    // insertProviderAt does nothing when a provider with the same name is already installed, so a
    // different provider holding that name must be removed first.
    if (existing != null) {
        Security.removeProvider(BC_PROVIDER_NAME)
    }
    Security.insertProviderAt(BouncyCastleProvider(), 1)
}
