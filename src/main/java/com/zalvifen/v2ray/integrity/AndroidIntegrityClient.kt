/*
 * Gets a Google Play Integrity token for a server-issued challenge and reports it to the backend
 * along with the app's own signing-certificate checks. verify() posts a challenge request, passes
 * the returned request hash to requestToken, then posts the verify request. The token provider is
 * prepared under a mutex and cached in a volatile field. warmUp can start that preparation early,
 * and a failed token request clears the cache so the next call prepares again. Without Play
 * services, or when preparation fails, the verify request is still sent with an empty token and a
 * failure reason.
 */
package com.zalvifen.v2ray.integrity

import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.IntegrityChallengeRequest
import com.zalvifen.v2ray.api.IntegrityVerifyRequest
import com.zalvifen.v2ray.api.IntegrityVerifyResponse
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.security.WahooSecurity
import com.zalvifen.v2ray.update.AppUpdateSecurity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class AndroidIntegrityClient(
    private val context: Context,
    private val apiClient: WahooApiClient,
    private val logger: (String, Throwable?) -> Unit = { message, error ->
        Log.w("WahooIntegrity", message, error)
    },
) {
    // SupervisorJob keeps one failed warm-up from cancelling the scope, so later launches still
    // run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val manager by lazy { IntegrityManagerFactory.createStandard(context.applicationContext) }

    // Set inside the mutex by prepareProvider but cleared outside it by requestToken; @Volatile
    // makes both writes visible across IO threads.
    @Volatile
    private var tokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    private val prepareMutex = Mutex()

    // Returns at once, and failures are only logged. A verify that starts meanwhile waits on the
    // mutex and reuses the provider this call prepares.
    fun warmUp() {
        scope.launch {
            runCatching { prepareProvider() }
                .onFailure { error -> logger("integrity_warmup_failed ${error.message}", error) }
        }
    }

    suspend fun verify(
        accessToken: String,
        device: DeviceMetadata,
        action: String,
    ): IntegrityVerifyResponse = withContext(Dispatchers.IO) {
        val packageName = context.packageName
        // If the certificate can't be read, the field is left empty rather than stopping
        // verification.
        val installSigningCertSha256 = runCatching {
            AppUpdateSecurity.installedSigningCertSha256(context)
        }.getOrDefault("")
        // A throwing (or null) local check is reported as "signature_check_error" so the request
        // is still sent.
        val localIntegrityVerdict = runCatching {
            WahooSecurity.localIntegrityVerdict(installSigningCertSha256)
        }.getOrNull() ?: "signature_check_error"
        val integrityChannel = integrityChannel()
        val challengeRequest = IntegrityChallengeRequest(
            deviceUUID = device.deviceUUID,
            channel = integrityChannel,
            appVersion = "26.2.4",
            versionCode = 476L,
            action = action,
            packageName = packageName,
            signingCertSha256 = installSigningCertSha256,
            localVerdict = localIntegrityVerdict,
        )
        val challengeResponse = apiClient.integrityChallenge(accessToken, challengeRequest)
        // The server's requestHash goes into the token request, so the returned token matches this
        // challenge.
        val tokenResult = requestToken(challengeResponse.requestHash)
        val verifyRequest = IntegrityVerifyRequest(
            challengeId = challengeResponse.challengeId,
            token = tokenResult.token,
            deviceUUID = device.deviceUUID,
            channel = if (tokenResult.gmsAvailable) integrityChannel else "no_gms",
            appVersion = "26.2.4",
            versionCode = 476L,
            action = action,
            packageName = packageName,
            signingCertSha256 = installSigningCertSha256,
            localVerdict = localIntegrityVerdict,
            gmsAvailable = tokenResult.gmsAvailable,
            integrityAvailable = tokenResult.token.isNotBlank(),
            failureReason = tokenResult.failureReason,
        )
        apiClient.integrityVerify(accessToken, verifyRequest)
    }

    private suspend fun requestToken(requestHash: String): TokenResult {
        if (!hasUsableGooglePlayServices()) {
            return TokenResult(gmsAvailable = false, failureReason = "gms_unavailable")
        }
        // The return inside getOrElse exits requestToken itself, reporting the exception's class
        // name as the reason.
        val provider = runCatching { prepareProvider() }
            .getOrElse { error ->
                return TokenResult(
                    gmsAvailable = true,
                    failureReason = error::class.java.simpleName,
                )
            }
        return runCatching {
            val request = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash)
                .build()
            val token = provider.request(request).await()
            TokenResult(token = token.token(), gmsAvailable = true)
        }.getOrElse { error ->
            tokenProvider = null
            logger("integrity_token_failed ${error.message}", error)
            TokenResult(gmsAvailable = true, failureReason = error::class.java.simpleName)
        }
    }

    private suspend fun prepareProvider(): StandardIntegrityManager.StandardIntegrityTokenProvider {
        // Callers queue here, so at most one prepare runs at a time. Later callers get the cached
        // provider, and after a thrown prepare the field stays null so the next caller retries.
        return prepareMutex.withLock {
            tokenProvider ?: run {
                val request = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(492118085686L)
                    .build()
                manager.prepareIntegrityToken(request).await().also { provider ->
                    tokenProvider = provider
                }
            }
        }
    }

    private fun hasUsableGooglePlayServices(): Boolean {
        val result = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context.applicationContext)
        // Any other status, such as an update being required, counts as unavailable.
        return result == ConnectionResult.SUCCESS
    }

    private fun integrityChannel(): String = "sideload"

    // The defaults match the failure path: an empty token and Play services assumed present unless
    // a caller says otherwise.
    private data class TokenResult(
        val token: String = "",
        val gmsAvailable: Boolean = true,
        val failureReason: String = "",
    )
}
