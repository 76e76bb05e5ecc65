// Stands in for the backend's checks of third-party sign-in credentials: Google ID tokens (minted and verified
// here, HS256 JWTs under a run-time secret) and WebAuthn passkey responses (ES256, verified with JDK crypto).
package stubs.backend

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Thrown when a credential fails a check; the message says which. */
internal class CredentialRejected(message: String) : Exception(message)

private fun reject(message: String): Nothing = throw CredentialRejected(message)

/** Mints and checks the ID tokens of the Google sign-in stand-in, for one client id. */
internal class GoogleTokens(private val clientId: String) {
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)

    /** A signed JWT for [email], valid for one hour. */
    fun mint(email: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", clientId)
            put("sub", hex(sha256(email.lowercase().encodeToByteArray())).take(21))
            put("email", email)
            put("email_verified", true)
            put("iat", now)
            put("exp", now + 3600)
        }
        val body = b64url(header.toString().encodeToByteArray()) + "." + b64url(claims.toString().encodeToByteArray())
        return body + "." + b64url(mac(body))
    }

    /** The e-mail address of a token this server minted that is still valid. */
    fun verify(token: String): String {
        val parts = token.trim().split('.')
        if (parts.size != 3) reject("ID token is not a JWT")
        val expected = mac(parts[0] + "." + parts[1])
        if (!MessageDigest.isEqual(expected, runCatching { unb64url(parts[2]) }.getOrNull())) reject("ID token signature")
        val claims = Json.parseToJsonElement(unb64url(parts[1]).decodeToString()).jsonObject
        if (claims.str("iss") !in setOf("https://accounts.google.com", "accounts.google.com")) reject("ID token issuer")
        if (claims.str("aud") != clientId) reject("ID token audience")
        if (claims.long("exp") <= System.currentTimeMillis() / 1000) reject("ID token expired")
        if (claims.str("email_verified") != "true") reject("ID token e-mail not verified")
        return claims.str("email").ifBlank { reject("ID token has no e-mail") }
    }

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.encodeToByteArray()) }
}

/** WebAuthn checks of one relying party, [rpId]. */
internal class WebAuthn(private val rpId: String) {
    /** A fresh random challenge, base64url. */
    fun challenge(): String = b64url(ByteArray(32).also(SecureRandom()::nextBytes))

    /**
     * Checks a registration response against [challenge] and returns the credential id and the SPKI bytes of its
     * EC P-256 public key.
     */
    fun register(credential: JsonObject, challenge: String): Pair<String, ByteArray> {
        val response = credential.obj("response")
        checkClientData(response, "webauthn.create", challenge)
        if (response.str("publicKeyAlgorithm") != "-7") reject("only ES256 (-7) keys are accepted")
        val spki = unb64url(response.str("publicKey").ifBlank { reject("no public key") })
        val key = runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) }.getOrNull()
        if (key !is ECPublicKey || key.params.curve.field.fieldSize != 256) reject("public key is not EC P-256")
        return credential.str("id").ifBlank { reject("no credential id") } to spki
    }

    /**
     * Checks a sign-in response from the credential whose SPKI is [spki] against [challenge]; returns the
     * authenticator's signature counter, which must exceed [lastCount] unless both are zero.
     */
    fun authenticate(credential: JsonObject, challenge: String, spki: ByteArray, lastCount: Long): Long {
        val response = credential.obj("response")
        val clientData = checkClientData(response, "webauthn.get", challenge)
        val authData = unb64url(response.str("authenticatorData"))
        if (authData.size < 37) reject("authenticator data too short")
        if (!authData.copyOfRange(0, 32).contentEquals(sha256(rpId.encodeToByteArray()))) reject("rpIdHash mismatch")
        if (authData[32].toInt() and 1 == 0) reject("user not present")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(authData + sha256(clientData))
            runCatching { verify(unb64url(response.str("signature"))) }.getOrDefault(false)
        }
        if (!valid) reject("bad assertion signature")
        val count = (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (authData[33 + i].toLong() and 0xff) }
        if ((count != 0L || lastCount != 0L) && count <= lastCount) reject("signature counter did not increase")
        return count
    }

    // clientDataJSON must name the ceremony, echo the challenge and come from the relying party's site or an app.
    private fun checkClientData(response: JsonObject, type: String, challenge: String): ByteArray {
        val raw = unb64url(response.str("clientDataJSON").ifBlank { reject("no clientDataJSON") })
        val data = Json.parseToJsonElement(raw.decodeToString()).jsonObject
        if (data.str("type") != type) reject("clientData type is not $type")
        if (data.str("challenge").trimEnd('=') != challenge) reject("challenge mismatch")
        val origin = data.str("origin")
        val allowed = origin == "https://$rpId" || (origin.startsWith("https://") && origin.endsWith(".$rpId")) ||
            origin.startsWith("android:apk-key-hash:")
        if (!allowed) reject("origin $origin not allowed")
        return raw
    }
}
