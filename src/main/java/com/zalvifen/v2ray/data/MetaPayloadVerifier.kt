/*
 * Checks Ed25519 signatures on server-delivered metadata (server lists, core config, bootstrap,
 * version policy, update manifest and index) and throws IllegalStateException when any check
 * fails. Each public verifier requires a signature block and passes it to verifySignature. That
 * picks a pinned key from the keyring the provider returns, verifies the signed bytes and hands
 * them back. The verifier then decodes those bytes as the same type and compares the result,
 * signature excluded, with the object it was given, so unsigned edits are rejected.
 */
package com.zalvifen.v2ray.data

import android.util.Log
import com.zalvifen.v2ray.api.AppUpdateIndex
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.MetaPayloadSignature
import com.zalvifen.v2ray.api.MetaServerListResponse
import com.zalvifen.v2ray.api.NativeBootstrap
import com.zalvifen.v2ray.security.WahooSecurity
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

object MetaPayloadVerifier {
    private const val ED25519_PUBLIC_KEY_SIZE = 32
    private const val KEY_ID_PREFIX = "key-"
    /**
     * ignoreUnknownKeys lets the signed JSON carry fields the model lacks; explicitNulls = false
     * lets omitted fields decode to their defaults or null rather than failing.
     */
    private val verificationJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun verify(
        response: MetaServerListResponse,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        // Every public verifier follows this order: require a signature, verify the bytes, decode
        // them, then compare the decoded object with the received one.
        val signature = checkNotNull(response.signature) { "Missing server list signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "server list")
        val signed = verificationJson.decodeFromString<MetaServerListResponse>(payload.decodeToString())
        // Both sides drop the signature before comparing, because the received object carries one
        // and the signed payload normally does not. Data class equality then checks every other
        // constructor property.
        if (signed.copy(signature = null) != response.copy(signature = null)) {
            error("Server list signature payload mismatch.")
        }
    }

    fun verifyDisplayServerList(
        response: DisplayServerListResponse,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(response.signature) { "Missing display server list signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "display server list")
        val signed = verificationJson.decodeFromString<DisplayServerListResponse>(payload.decodeToString())
        if (signed.copy(signature = null) != response.copy(signature = null)) {
            error("Display server list signature payload mismatch.")
        }
    }

    fun verifyCoreConfig(
        response: CoreConfigResponse,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(response.signature) { "Missing core config signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "core config")
        val signed = verificationJson.decodeFromString<CoreConfigResponse>(payload.decodeToString())
        if (signed.copy(signature = null) != response.copy(signature = null)) {
            error("Core config signature payload mismatch.")
        }
    }

    fun verifyBootstrap(
        bootstrap: NativeBootstrap,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(bootstrap.signature) { "Missing bootstrap signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "bootstrap")
        val signed = verificationJson.decodeFromString<NativeBootstrap>(payload.decodeToString())
        // Only the fields listed in bootstrapSignedFieldsEqual are compared here. Any other
        // NativeBootstrap property may differ without failing the check.
        if (!bootstrapSignedFieldsEqual(signed.copy(signature = null), bootstrap.copy(signature = null))) {
            error("Bootstrap signature payload mismatch.")
        }
    }

    fun verifyAppVersionPolicy(
        policy: AppVersionPolicy,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(policy.signature) { "Missing app version signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "app version")
        val signed = verificationJson.decodeFromString<AppVersionPolicy>(payload.decodeToString())
        if (signed.copy(signature = null) != policy.copy(signature = null)) {
            error("App version signature payload mismatch.")
        }
    }

    fun verifyAppUpdateManifest(
        manifest: AppUpdateManifest,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(manifest.signature) { "Missing app update manifest signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "app update manifest")
        val signed = verificationJson.decodeFromString<AppUpdateManifest>(payload.decodeToString())
        if (signed.copy(signature = null) != manifest.copy(signature = null)) {
            error("App update manifest signature payload mismatch.")
        }
    }

    fun verifyAppUpdateIndex(
        index: AppUpdateIndex,
        trustedPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    ) {
        val signature = checkNotNull(index.signature) { "Missing app update index signature." }
        val payload = verifySignature(signature, trustedPublicKeyProvider, "app update index")
        val signed = verificationJson.decodeFromString<AppUpdateIndex>(payload.decodeToString())
        if (signed.copy(signature = null) != index.copy(signature = null)) {
            error("App update index signature payload mismatch.")
        }
    }

    private fun verifySignature(
        signature: MetaPayloadSignature,
        trustedPublicKeyProvider: () -> ByteArray,
        label: String,
    ): ByteArray {
        // The algorithm name is compared without regard to case, so "ed25519" passes. Any other
        // algorithm fails before a key is looked up.
        check(signature.algorithm.equals("Ed25519", ignoreCase = true)) { "Unsupported $label signature." }
        // The provider is called on every verification, so each call reads the keyring afresh.
        val trustedPublicKey = publicKeyFor(trustedPublicKeyProvider(), signature.keyId, label)
        val publicKey = ed25519PublicKey(trustedPublicKey)
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(publicKey)
        // The verified bytes are returned to the caller. The caller therefore decodes exactly the
        // bytes the signature covers, not the received object's own serialization.
        val payload = signature.signatureInput.rawBase64()
        verifier.update(payload)
        val valid = verifier.verify(signature.signature.rawBase64())
        if (!valid) {
            // Diagnostics: check whether the payload verifies against the key the server advertises.
            if (signature.publicKey.isNotBlank()) {
                val remotePublicKey = signature.publicKey.rawBase64()
                // Any failure while checking against the advertised key, such as a malformed key
                // or bad base64, is logged as false and never replaces the main error.
                val remotePublicKeyValid = runCatching {
                    val remoteVerifier = Signature.getInstance("Ed25519")
                    remoteVerifier.initVerify(ed25519PublicKey(remotePublicKey))
                    remoteVerifier.update(payload)
                    remoteVerifier.verify(signature.signature.rawBase64())
                }.getOrDefault(false)
                Log.w(
                    "Bootstrap",
                    "meta_signature_invalid label=$label key_id=${signature.keyId} " +
                        "remote_public_key_verified=$remotePublicKeyValid " +
                        "trusted_key_sha256=${trustedPublicKey.shortSha256Hex()} " +
                        "remote_key_sha256=${remotePublicKey.shortSha256Hex()}",
                )
            }
            // This error is thrown whether or not the advertised key verified. That key only feeds
            // the log line and is never trusted.
            error("Invalid $label signature.")
        }
        return payload
    }

    /**
     * This uses the URL-safe alphabet ('-' and '_'), with '=' padding optional. Standard '+' or
     * '/' characters cause IllegalArgumentException.
     */
    private fun String.rawBase64(): ByteArray = Base64.getUrlDecoder().decode(this)

    /**
     * This keeps the first 12 hex characters, the first 6 digest bytes, so logs can tell keys
     * apart without printing them.
     */
    private fun ByteArray.shortSha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString("") { byte -> "%02x".format(byte) }
        .take(12)

    /**
     * The fields are compared one by one and not with data class equality. Properties missing from
     * this list are left out of the bootstrap check.
     */
    private fun bootstrapSignedFieldsEqual(left: NativeBootstrap, right: NativeBootstrap): Boolean =
        left.schemaVersion == right.schemaVersion &&
            left.apiVersion == right.apiVersion &&
            left.appVersion == right.appVersion &&
            left.env == right.env &&
            left.platform == right.platform &&
            left.channel == right.channel &&
            left.geo == right.geo &&
            left.runtime == right.runtime &&
            left.forceUpdate == right.forceUpdate &&
            left.minAppVersion == right.minAppVersion &&
            left.user == right.user &&
            left.subscription == right.subscription &&
            left.serverlist == right.serverlist &&
            left.displayServerList == right.displayServerList &&
            left.coreConfig == right.coreConfig &&
            left.rules == right.rules

    // The keyring is a concatenation of 32-byte Ed25519 keys; "key-N" selects the N-th one.
    private fun publicKeyFor(keyring: ByteArray, keyId: String, label: String): ByteArray {
        // The key id is parsed before the keyring is validated, so a malformed id is reported
        // ahead of a malformed keyring.
        val keyIndex = keyIndex(keyId, label)
        // An empty keyring, or one whose size is not a multiple of 32 bytes (for example 40), is
        // rejected outright.
        check(keyring.size >= ED25519_PUBLIC_KEY_SIZE && keyring.size % ED25519_PUBLIC_KEY_SIZE == 0) {
            "Invalid pinned signing keyring."
        }
        // For example, a 64-byte keyring holds two keys. "key-3" gives index 2, and since 2 >= 2
        // it is unknown.
        if (keyIndex >= keyring.size / ED25519_PUBLIC_KEY_SIZE) {
            error("Unknown $label signature key.")
        }
        // For example, "key-2" gives index 1 and takes bytes 32 through 63.
        val start = keyIndex * ED25519_PUBLIC_KEY_SIZE
        return keyring.copyOfRange(start, start + ED25519_PUBLIC_KEY_SIZE)
    }

    private fun keyIndex(keyId: String, label: String): Int {
        val trimmed = keyId.trim()
        check(trimmed.startsWith(KEY_ID_PREFIX)) { "Unknown $label signature key." }
        // This turns the 1-based id into a 0-based index. " key-1 " becomes 0, while "key-0",
        // "key--1" and "key-x" all throw.
        return trimmed.removePrefix(KEY_ID_PREFIX).toIntOrNull()
            ?.takeIf { it >= 1 }
            ?.minus(1)
            ?: error("Unknown $label signature key.")
    }
}
