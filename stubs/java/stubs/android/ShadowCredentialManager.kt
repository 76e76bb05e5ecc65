// Stand-in for the device's credential providers behind Android's Credential Manager: a Robolectric shadow of the
// system service android.credentials.CredentialManager, which androidx.credentials reaches on API 34 and later.
// Sign in with Google answers with an ID token the backend stand-in minted for googleAccountEmail; passkeys are made
// and used for real: one P-256 key per credential, registration and assertion built from the options the app passes
// (challenge, relying party), signed as WebAuthn asks. With providerAbsent set it answers as a device with no
// provider enabled.
package stubs.android

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.backend.BackendStub

/** Shadow of the framework's CredentialManager for the requests the app's auth helpers make. */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val credential = if (providerAbsent) null else request.credentialOptions.firstNotNullOfOrNull { option ->
            when (option.type) {
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL -> googleCredential()
                PUBLIC_KEY -> assertion(JSONObject(option.credentialRetrievalData.getString(REQUEST_JSON)!!))
                else -> null
            }
        }
        executor.execute {
            if (credential != null) {
                callback.onResult(GetCredentialResponse(credential))
            } else {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential available."))
            }
        }
    }

    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val data = if (providerAbsent || request.type != PUBLIC_KEY) {
            null
        } else {
            registration(JSONObject(request.credentialData.getString(REQUEST_JSON)!!))
        }
        executor.execute {
            if (data != null) {
                callback.onResult(CreateCredentialResponse(data))
            } else {
                callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No provider can create it."))
            }
        }
    }

    private class Passkey(val rpId: String, val id: String, val keys: KeyPair, val userHandle: String, var counter: Int = 0)

    companion object {
        private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private val random = SecureRandom()
        private val passkeys = ArrayList<Passkey>()

        /** TEST-ONLY: the Google account the device offers to Sign in with Google. */
        @JvmStatic
        var googleAccountEmail = "google.user@gmail.com"

        /** TEST-ONLY switch: a device with no credential provider enabled (no Google account, no passkeys). */
        @JvmStatic
        var providerAbsent = false

        /** Forgets the passkeys and switches of the last test (called by StubEnvironment before each test). */
        @JvmStatic
        fun reset() {
            googleAccountEmail = "google.user@gmail.com"
            providerAbsent = false
            passkeys.clear()
        }

        private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun googleCredential(): Credential {
            val token = GoogleIdTokenCredential.Builder()
                .setId(googleAccountEmail)
                .setIdToken(BackendStub.mintGoogleIdToken(googleAccountEmail))
                .build()
            return Credential(token.type, token.data)
        }

        private fun clientData(type: String, challenge: String, rpId: String): ByteArray =
            JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId")
                .toString().encodeToByteArray()

        // A new credential for the relying party: its public key (SPKI) goes back with the client data.
        private fun registration(options: JSONObject): Bundle {
            val rpId = options.getJSONObject("rp").getString("id")
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val passkey = Passkey(rpId, b64url(ByteArray(16).also(random::nextBytes)), keys, options.getJSONObject("user").getString("id"))
            passkeys += passkey
            val response = JSONObject()
                .put("clientDataJSON", b64url(clientData("webauthn.create", options.getString("challenge"), rpId)))
                .put("publicKey", b64url(keys.public.encoded))
                .put("publicKeyAlgorithm", -7)
            val json = JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key").put("response", response)
            return Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", json.toString()) }
        }

        // An assertion by the newest passkey of the relying party (allowed, when the options list any):
        // authenticatorData = SHA-256(rpId) + flags (user present, verified) + counter, signed with clientDataHash.
        private fun assertion(options: JSONObject): Credential? {
            val rpId = options.getString("rpId")
            val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
            val passkey = passkeys.lastOrNull { it.rpId == rpId && (allowed.isNullOrEmpty() || it.id in allowed) } ?: return null
            val clientData = clientData("webauthn.get", options.getString("challenge"), rpId)
            val authenticatorData = ByteBuffer.allocate(37).put(sha256(rpId.encodeToByteArray())).put(0x05).putInt(++passkey.counter).array()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(passkey.keys.private)
                update(authenticatorData + sha256(clientData))
                sign()
            }
            val response = JSONObject().put("clientDataJSON", b64url(clientData)).put("authenticatorData", b64url(authenticatorData))
                .put("signature", b64url(signature)).put("userHandle", passkey.userHandle)
            val json = JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key").put("response", response)
            return Credential(PUBLIC_KEY, Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", json.toString()) })
        }
    }
}
