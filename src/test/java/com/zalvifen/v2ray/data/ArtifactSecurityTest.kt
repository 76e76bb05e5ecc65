/*
 * Checks ArtifactSecurity's two verifications: Ed25519 signatures over canonical JSON, and SHA-256
 * checksums given as hex. Each test instance generates a fresh key pair. sign produces the
 * unpadded URL-safe Base64 signature that verifyEd25519 takes. The keyring lambda supplies the raw
 * public key bytes, and verifyEd25519 picks one key from them by the key id. Every refusal is
 * expected as an IllegalStateException.
 */
package com.zalvifen.v2ray.data

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArtifactSecurityTest {
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes, so takeLast(32)
     * yields the bare key that the keyring holds.
     */
    private val rawPublicKey = keyPair.public.encoded.takeLast(32).toByteArray()

    private fun sign(payload: ByteArray): String {
        val signer = Signature.getInstance("Ed25519")
        signer.initSign(keyPair.private)
        signer.update(payload)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign())
    }

    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun signedCanonicalPayloadVerifiesAndTamperingIsRefused() {
        val payload = ArtifactSecurity.canonicalJson(json("""{"version":2,"env":"prod","api":["https://a.example"]}"""))
        // Canonical form sorts object keys and drops whitespace, so api, env and version come out
        // in that order, whatever order the input used.
        assertEquals("""{"api":["https://a.example"],"env":"prod","version":2}""", payload.decodeToString())
        val signature = sign(payload)
        // The second key of the keyring is selected by "key-2".
        val keyring = ByteArray(32) + rawPublicKey
        // Verification passes when no exception is thrown.
        ArtifactSecurity.verifyEd25519(payload, signature, "key-2", { keyring }, "bootstrap")

        // Only version differs from the signed payload, and that single change is enough to make
        // the same signature fail.
        val tampered = ArtifactSecurity.canonicalJson(json("""{"version":3,"env":"prod","api":["https://a.example"]}"""))
        val refused = assertThrows(IllegalStateException::class.java) {
            ArtifactSecurity.verifyEd25519(tampered, signature, "key-2", { keyring }, "bootstrap")
        }
        assertEquals("Invalid bootstrap signature.", refused.message)
        // The same payload and signature are refused under a key id the keyring does not resolve
        // to the signing key.
        assertThrows(IllegalStateException::class.java) {
            ArtifactSecurity.verifyEd25519(payload, signature, "key-3", { keyring }, "bootstrap")
        }
    }

    @Test
    fun checksumIgnoresHexCaseAndRefusesAnotherDigest() {
        val data = "abc".encodeToByteArray()
        val digest = ArtifactSecurity.sha256Hex(data)
        // The expected digest is compared without regard to hex case.
        ArtifactSecurity.verifySha256(data, digest.uppercase(), "manifest")
        assertThrows(IllegalStateException::class.java) {
            // A digest one character short counts as a different digest and is refused.
            ArtifactSecurity.verifySha256(data, digest.dropLast(1), "manifest")
        }
    }
}
