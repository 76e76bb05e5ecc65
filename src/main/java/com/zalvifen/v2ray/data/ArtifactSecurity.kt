/*
 * Provides integrity checks for artifacts: a canonical JSON encoding with sorted object keys,
 * SHA-256 hex hashing and comparison, and Ed25519 verification against a pinned keyring.
 * canonicalJson produces stable bytes that sha256Hex, verifySha256 and verifyEd25519 can hash or
 * check. Each check throws instead of returning false. Keys are chosen by a key-N id, so the
 * keyring's byte order fixes which id names which key.
 */
package com.zalvifen.v2ray.data

import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object ArtifactSecurity {
    fun canonicalJson(value: JsonElement): ByteArray {
        val output = StringBuilder()
        appendCanonical(output, value)
        // The text is encoded as UTF-8, so non-ASCII characters, which appendQuoted leaves
        // unescaped, become multi-byte sequences.
        return output.toString().encodeToByteArray()
    }

    /**
     * Each byte is written as two lowercase hex digits, so the result always has 64 characters.
     */
    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun verifySha256(data: ByteArray, expected: String, label: String) {
        val actual = sha256Hex(data).encodeToByteArray()
        // Only the expected value is lowercased, and an expected value of any length other than 64
        // fails the comparison.
        val normalizedExpected = expected.lowercase().encodeToByteArray()
        check(MessageDigest.isEqual(actual, normalizedExpected)) { "$label checksum mismatch." }
    }

    fun verifyEd25519(
        signedPayload: ByteArray,
        signatureBase64Url: String,
        signatureKeyId: String,
        trustedPublicKeyProvider: () -> ByteArray,
        label: String,
    ) {
        val trustedPublicKeys = trustedPublicKeyProvider()
        val publicKey = publicKeyFor(trustedPublicKeys, signatureKeyId, label)
        // Decoding uses the URL-safe alphabet, so a signature containing '+' or '/' makes the
        // decoder throw IllegalArgumentException.
        val signature = rawBase64(signatureBase64Url)
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(ed25519PublicKey(publicKey))
        verifier.update(signedPayload)
        check(verifier.verify(signature)) { "Invalid $label signature." }
    }

    // Writes JSON with object keys sorted so the bytes are stable for hashing and signing.
    private fun appendCanonical(output: StringBuilder, value: JsonElement) {
        when (value) {
            is JsonNull -> output.append("null")
            is JsonPrimitive -> when {
                value.isString -> appendQuoted(output, value.content)
                // booleanOrNull ignores case, so a non-string primitive TRUE is written as
                // lowercase true. Numbers and other literals keep their content as it is.
                value.booleanOrNull != null -> output.append(value.booleanOrNull)
                else -> output.append(value.content)
            }
            is JsonArray -> {
                output.append('[')
                value.forEachIndexed { index, element ->
                    if (index > 0) output.append(',')
                    appendCanonical(output, element)
                }
                output.append(']')
            }
            is JsonObject -> {
                output.append('{')
                // Keys are sorted in String natural order, so {"b":1,"a":2} is written as
                // {"a":2,"b":1}.
                value.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) output.append(',')
                    appendQuoted(output, key)
                    output.append(':')
                    appendCanonical(output, value.getValue(key))
                }
                output.append('}')
            }
        }
    }

    private fun appendQuoted(output: StringBuilder, value: String) {
        output.append('"')
        value.forEach { char ->
            when (char) {
                '"' -> output.append("\\\"")
                '\\' -> output.append("\\\\")
                '\b' -> output.append("\\b")
                '\u000C' -> output.append("\\f")
                '\n' -> output.append("\\n")
                '\r' -> output.append("\\r")
                '\t' -> output.append("\\t")
                else -> if (char.code < 0x20) {
                    output.append("\\u").append(char.code.toString(16).padStart(4, '0'))
                } else {
                    output.append(char)
                }
            }
        }
        output.append('"')
    }

    private fun rawBase64(value: String): ByteArray =
        Base64.getUrlDecoder().decode(value)

    // Key ids are "key-N" (1-based) and select the N-th 32-byte key in the keyring.
    private fun publicKeyFor(keyring: ByteArray, keyId: String, artifactName: String): ByteArray {
        val index = keyIndex(keyId, artifactName)
        check(keyring.size >= ED25519_PUBLIC_KEY_SIZE && keyring.size % ED25519_PUBLIC_KEY_SIZE == 0) { "Invalid pinned signing keyring." }
        // A 64-byte keyring holds two keys, so key-1 and key-2 pass this check and key-3 fails it.
        check(index < (keyring.size / ED25519_PUBLIC_KEY_SIZE)) {
            "Unknown $artifactName signature key."
        }
        val start = index * ED25519_PUBLIC_KEY_SIZE
        return keyring.copyOfRange(start, start + ED25519_PUBLIC_KEY_SIZE)
    }

    private fun keyIndex(keyId: String, artifactName: String): Int {
        val normalized = keyId.trim()
        check(normalized.startsWith(KEY_ID_PREFIX)) { "Unknown $artifactName signature key." }
        // If the text after the prefix isn't an integer, as in "key-x" or "key-", the id is
        // rejected with the same message.
        val index = normalized.removePrefix(KEY_ID_PREFIX).toIntOrNull() ?: error(
            "Unknown $artifactName signature key.",
        )
        // key-1 maps to index 0. key-0 and negative numbers fail here.
        check(index >= 1) { "Unknown $artifactName signature key." }
        return index - 1
    }

    private const val KEY_ID_PREFIX = "key-"
    private const val ED25519_PUBLIC_KEY_SIZE = 32
}
