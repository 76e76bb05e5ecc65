/*
 * Fetches a routing recommendation through an injected provider and throws unless it carries a
 * valid Ed25519 signature from a pinned key. Event reports go straight to the injected reporter.
 * The recommendation path runs from the provider into verifyRecommendation, which decodes the
 * signed payload, compares it with the received object, checks the signing key against the keyring
 * and then verifies the signature bytes. A null from the provider skips verification and is
 * returned as null.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.BootstrapRTEvent
import com.zalvifen.v2ray.api.BootstrapRTRecommendation
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.Json

class ApiBootstrapIntelligenceClient(
    private val recommendationProvider: suspend (String, String) -> BootstrapRTRecommendation?,
    private val eventReporter: suspend (BootstrapRTEvent) -> Unit,
    private val json: Json,
    private val signingPublicKeyProvider: () -> ByteArray,
    private val appVersion: String = "26.2.4",
    private val platform: String = "android",
) : BootstrapIntelligenceClient {
    /**
     * Returns the provider's object unchanged when every check passes; a failed check throws out
     * of this call instead of yielding a value.
     */
    override suspend fun recommendation(): BootstrapRTRecommendation? =
        recommendationProvider(appVersion, platform)?.also(::verifyRecommendation)

    override suspend fun report(event: BootstrapRTEvent) {
        eventReporter(event)
    }

    private fun verifyRecommendation(recommendation: BootstrapRTRecommendation) {
        val signature = checkNotNull(recommendation.signature) { "Missing routing signature." }
        check(signature.algorithm.equals("Ed25519", ignoreCase = true)) { "Unsupported routing signature." }
        // The verifier checks these decoded raw bytes, not a re-serialization of the received
        // object.
        val signedPayload = Base64.getUrlDecoder().decode(signature.signatureInput)
        val signedRecommendation = json.decodeFromString(
            BootstrapRTRecommendation.serializer(),
            signedPayload.decodeToString(),
        )
        // The signed payload must describe the same recommendation, ignoring the signature itself.
        check(signedRecommendation.copy(signature = null) == recommendation.copy(signature = null)) {
            "Routing signature payload mismatch."
        }
        // The key is checked against the keyring before verification, so an unlisted key never
        // reaches the verifier.
        val publicKey = trustedRoutingPublicKey(signature.publicKey)
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(ed25519PublicKey(publicKey))
        verifier.update(signedPayload)
        check(verifier.verify(Base64.getUrlDecoder().decode(signature.signature))) {
            "Invalid routing signature."
        }
    }

    // Accepts the key only if it matches one of the pinned 32-byte keys in the keyring.
    private fun trustedRoutingPublicKey(publicKeyBase64Url: String): ByteArray {
        val publicKey = Base64.getUrlDecoder().decode(publicKeyBase64Url)
        val trustedPublicKeys = signingPublicKeyProvider()
        check(
            trustedPublicKeys.size >= ED25519_PUBLIC_KEY_SIZE &&
                trustedPublicKeys.size % ED25519_PUBLIC_KEY_SIZE == 0,
        ) { "Invalid pinned routing keyring." }
        // Splits the keyring into 32-byte chunks and compares each one with the decoded key. For
        // example, a 64-byte keyring gives two candidate keys.
        val trusted = trustedPublicKeys
            .asIterable()
            .chunked(ED25519_PUBLIC_KEY_SIZE)
            .map { it.toByteArray() }
            .any { MessageDigest.isEqual(it, publicKey) }
        check(trusted) { "Untrusted routing signature key." }
        return publicKey
    }

    private companion object {
        const val ED25519_PUBLIC_KEY_SIZE = 32
    }
}
