/*
 * Sends one bootstrap event to a beacon endpoint as a one-element batch POST signed with
 * HMAC-SHA256. report encodes the JSON body, builds a canonical string from the method, raw path,
 * header values and a hash of the body, and signs it with the secret from hmacSecretProvider. It
 * sends the same values as X- headers, so the receiver can rebuild the string and check the
 * signature. Each call reads both providers again and makes a fresh nonce and timestamp.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.BootstrapRTBatchRequest
import com.zalvifen.v2ray.api.BootstrapRTEvent
import com.zalvifen.v2ray.api.BootstrapRTRecommendation
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BeaconBootstrapIntelligenceClient(
    private val endpoint: String = "https://beacon.bootstrap-host.example/r",
    private val installIdProvider: () -> String,
    private val hmacSecretProvider: () -> ByteArray,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val platform: String = "android",
) : BootstrapIntelligenceClient {
    override suspend fun report(event: BootstrapRTEvent) {
        withContext(Dispatchers.IO) {
            // The timestamp is in Unix seconds: 12_345 ms becomes 12, and the same string goes
            // into both the signature and the X-Ts header.
            val ts = System.currentTimeMillis() / 1000
            val installId = installIdProvider()
            val request = BootstrapRTBatchRequest(
                platform,
                installId,
                ts,
                listOf(event),
            )
            // The body is encoded once, so the bytes that are hashed are exactly the bytes that
            // are posted.
            val body = json.encodeToString(BootstrapRTBatchRequest.serializer(), request).encodeToByteArray()
            // A UUID string has 36 characters; removing its 4 hyphens leaves a 32-character hex
            // nonce.
            val nonce = UUID.randomUUID().toString().replace("-", "")
            // The raw path stays percent-encoded, as the server receives it. An endpoint with no
            // path is sent to "/" and signed as "/".
            val path = URI(endpoint).rawPath.ifBlank { "/" }
            // platform serves as the app id in both the signature and the header, so the two
            // always match.
            val signature = hmacSignature(
                method = "POST",
                path = path,
                appId = platform,
                installId = installId,
                ts = ts.toString(),
                nonce = nonce,
                body = body,
                secret = hmacSecretProvider(),
            )
            val httpRequest = Request.Builder()
                .url(endpoint)
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .header("X-App-Id", platform)
                .header("X-Install-Id", installId)
                .header("X-Ts", ts.toString())
                .header("X-Nonce", nonce)
                .header("X-Sig", "v1=$signature")
                .build()
            // execute() blocks, which is why report runs on Dispatchers.IO; network errors
            // propagate to the caller, and close() releases the connection without reading the
            // body.
            httpClient.newCall(httpRequest).execute().close()
        }
    }

    override suspend fun recommendation(): BootstrapRTRecommendation? = null

    private fun hmacSignature(
        method: String,
        path: String,
        appId: String,
        installId: String,
        ts: String,
        nonce: String,
        body: ByteArray,
        secret: ByteArray,
    ): String {
        // Field order is fixed and the lines are joined with "\n" and no trailing newline; any
        // change alters the signature.
        val canonical = listOf(
            "v1",
            method,
            path,
            "X-App-Id:$appId",
            "X-Install-Id:$installId",
            "X-Ts:$ts",
            "X-Nonce:$nonce",
            "Body-SHA256:${sha256Base64Url(body)}",
        ).joinToString("\n")
        // A new Mac is created on each call, so concurrent reports share no MAC state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        // The 32-byte HMAC becomes 43 base64url characters without padding.
        return base64Url(mac.doFinal(canonical.encodeToByteArray()))
    }

    private fun sha256Base64Url(bytes: ByteArray): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(bytes))
}
