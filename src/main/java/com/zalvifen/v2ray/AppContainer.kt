/*
 * Builds the app's shared objects once from an Application and exposes the ones the UI and
 * services use. One Json setup and one OkHttp client are shared by all API clients and stores. The
 * control bootstrap manager works out API base URLs from the built-in bootstrap URLs and the
 * runtime cache. The main API client takes URLs from it and, through a second provider, from the
 * current session. The repository joins the API clients, session, cache, integrity checks and
 * artifact updates.
 */
package com.zalvifen.v2ray

import android.app.Application
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.data.ArtifactUpdateManager
import com.zalvifen.v2ray.data.BeaconBootstrapIntelligenceClient
import com.zalvifen.v2ray.data.BuiltInAppApi
import com.zalvifen.v2ray.data.BuiltInBootstrap
import com.zalvifen.v2ray.data.ControlBootstrapManager
import com.zalvifen.v2ray.data.RuntimeCacheStore
import com.zalvifen.v2ray.data.SigningPublicKeysFunction
import com.zalvifen.v2ray.data.VpnRepository
import com.zalvifen.v2ray.data.androidTelemetryInstallId
import com.zalvifen.v2ray.debug.DebugDiagnosticsStore
import com.zalvifen.v2ray.device.AndroidDeviceIdentity
import com.zalvifen.v2ray.integrity.AndroidIntegrityClient
import com.zalvifen.v2ray.push.NotificationStore
import com.zalvifen.v2ray.region.GeoLite2CountryResolver
import com.zalvifen.v2ray.security.WahooSecurity
import com.zalvifen.v2ray.session.SessionStore
import com.zalvifen.v2ray.settings.AppSettingsStore
import com.zalvifen.v2ray.vpn.VpnRuntimeStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class AppContainer(application: Application) {
    /**
     * Decoding skips unknown server fields, and encoding leaves out properties whose value is
     * null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            // Level NONE means the interceptor logs no request lines, headers or bodies.
            level = HttpLoggingInterceptor.Level.NONE
        })
        .build()
    private val runtimeCache = RuntimeCacheStore(application, json)
    private val bootstrapHttpClient = WahooApiClient(listOf("https://bootstrap.invalid"), httpClient, json)
    /**
     * This is declared before apiClient because the bound reference
     * controlBootstrapManager::apiBaseUrls reads this property when apiClient is built.
     */
    private val controlBootstrapManager = ControlBootstrapManager(
        bootstrapUrls = BuiltInBootstrap.urls,
        runtimeCache = runtimeCache,
        httpClient = bootstrapHttpClient,
        json = json,
        signingPublicKeyProvider = SigningPublicKeysFunction(WahooSecurity),
        intelligenceClient = BeaconBootstrapIntelligenceClient(
            installIdProvider = { androidTelemetryInstallId(application) },
            hmacSecretProvider = { WahooSecurity.telemetryHmacSecret() ?: error("Telemetry HMAC secret is not available.") },
            httpClient = httpClient,
            json = json,
        ),
    )
    /**
     * Auth calls use only the built-in app API URLs, not the bootstrap-resolved or session URLs.
     */
    private val authApiClient = WahooApiClient(BuiltInAppApi.urls, httpClient, json)
    private val sessionStore = SessionStore(application, json)
    private val apiClient = WahooApiClient(
        controlBootstrapManager::apiBaseUrls,
        ::runtimeApiBaseUrls,
        httpClient,
        json,
    )
    private val androidDeviceIdentity = AndroidDeviceIdentity(application)
    private val integrityClient = AndroidIntegrityClient(
        context = application,
        apiClient = apiClient,
    ).also {
        // Warm-up starts as soon as the container is built, before the repository can call verify.
        it.warmUp()
    }
    val repository = VpnRepository(
        apiClient = apiClient,
        authApiClient = authApiClient,
        sessionStore = sessionStore,
        runtimeCache = runtimeCache,
        appVersion = "26.2.4",
        deviceIdentityProvider = androidDeviceIdentity::metadata,
        integrityReporter = integrityClient::verify,
        artifactUpdateManager = ArtifactUpdateManager(
            apiClient = apiClient,
            runtimeCache = runtimeCache,
            controlBootstrapManager = controlBootstrapManager,
            json = json,
            signingPublicKeyProvider = SigningPublicKeysFunction(WahooSecurity),
        ),
    )
    val appSettingsStore = AppSettingsStore(application, json)
    val notificationStore = NotificationStore(application, json)
    /**
     * This is the same instance whose metadata function the repository uses.
     */
    val deviceIdentity = androidDeviceIdentity
    val vpnRuntimeStore = VpnRuntimeStore(application, json)
    val regionResolver = GeoLite2CountryResolver(application)
    val debugDiagnosticsStore = DebugDiagnosticsStore(application, runtimeCache, json)

    /**
     * Reads only the first emitted tokens. Null tokens or a blank runtimeApi (for example "  ",
     * which trims to "") make check throw IllegalStateException, so calls that need this URL fail
     * until the session holds one.
     */
    private suspend fun runtimeApiBaseUrls(): List<String> {
        val runtimeApi = sessionStore.tokens.first()?.runtimeApi.orEmpty().trim()
        check(runtimeApi.isNotBlank()) { "Runtime API URL is missing from the active session." }
        return listOf(runtimeApi)
    }
}
