/*
 * Coordinates sign-in, session tokens and the cached runtime data a VPN client needs, talking to
 * the API clients and a local cache. Every sign-in path saves new tokens through saveFreshLogin,
 * which wipes the cache first, then reports device integrity. Authenticated calls run through
 * withFreshSession, which retries once after refreshSession swaps tokens under a mutex. Runtime
 * and display resources come from the artifact updater when one is configured, then fall back to
 * cached display lists, core config and region manifests, and finally to the last active runtime
 * config; those fallbacks rethrow Unauthorized rather than mask it. App update policy comes from
 * trying candidate manifest URLs in order, verifying signatures and caching the accepted manifest
 * JSON.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AlphaPayCheckoutResponse
import com.zalvifen.v2ray.api.AndroidDistribution
import com.zalvifen.v2ray.api.AndroidPurchaseReceipt
import com.zalvifen.v2ray.api.AndroidPurchaseResponse
import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.AppUpdateIndex
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.IntegrityVerifyResponse
import com.zalvifen.v2ray.api.PasskeyOptionsResponse
import com.zalvifen.v2ray.api.PasskeySummary
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.RmbPaymentPlan
import com.zalvifen.v2ray.api.SyncReportRequest
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import com.zalvifen.v2ray.diagnostics.ConnectionFailureException
import com.zalvifen.v2ray.diagnostics.connectionFailureCategory
import com.zalvifen.v2ray.diagnostics.connectionFailureStage
import com.zalvifen.v2ray.security.WahooSecurity
import com.zalvifen.v2ray.session.TokenStore
import com.zalvifen.v2ray.update.BuiltInAppUpdateManifests
import java.net.URISyntaxException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 7,200,000 ms, or two hours, compared against the cached manifest timestamp in
 * shouldRefreshAppUpdate.
 */
private const val APP_UPDATE_REFRESH_INTERVAL_MS = 2 * 60 * 60 * 1000L

/**
 * Two token sets count as the same session only when both the access and refresh tokens match;
 * refreshSession uses this to tell whether another caller already replaced an expired session.
 */
internal fun AuthTokens.sameSession(other: AuthTokens): Boolean =
    accessToken == other.accessToken && refreshToken == other.refreshToken

internal fun String.hasValidEmailShape(): Boolean {
    if (isBlank() || any(Char::isWhitespace)) return false
    val at = indexOf('@')
    // at <= 0 rejects a missing '@' (index -1) and a leading one; the lastIndexOf test rejects a
    // second '@'; at == lastIndex rejects a trailing '@'.
    if (at <= 0 || at != lastIndexOf('@') || at == lastIndex) return false
    val domain = substring(at + 1)
    // For "a@.b" the domain ".b" splits into "" and "b", so the blank first label fails the check.
    return domain.contains('.') && domain.split('.').all { it.isNotBlank() }
}

/**
 * Maps the user's group to the tier string handed to the artifact updater. A missing user, or a
 * group of 0 or below, gives "trial"; 1 gives "paid"; any higher value, such as 2, gives "super".
 */
internal fun UserInfo?.storageTier(): String = when {
    this == null -> "trial"
    usergroup <= 0 -> "trial"
    usergroup == 1 -> "paid"
    else -> "super"
}

/**
 * Returns a single key: the manifest key of the distribution built for the "sideload" channel.
 */
internal fun androidUpdateManifestKeys(): List<String> =
    listOf(androidDistribution().manifestKey)

private fun androidUpdateFileKeys(): List<String> =
    listOf(androidDistribution().manifestKey)

/**
 * The distribution is fixed to the "sideload" channel, so its manifestKey and defaultUpdateMode
 * drive every update lookup here.
 */
internal fun androidDistribution(): AndroidDistribution =
    AndroidDistribution.fromAppChannel("sideload")

// First non-blank update mode among the distribution's file entries, "apk" otherwise.
private fun AppUpdateManifest.preferredUpdateMode(): String {
    val mode = androidUpdateFileKeys().firstNotNullOfOrNull { key ->
        files[key]?.updateMode?.takeIf { it.isNotBlank() }
    }
    return mode
        ?: "apk"
}

/**
 * Turns a verified manifest into the policy the app checks. A blank platform falls back to the
 * distribution key, then to "android". The channel is always "stable", and forceUpdate is true
 * when either forceUpdate or mandatory is set. Manifests read from the cache are passed an empty
 * manifestUrl.
 */
internal fun AppUpdateManifest.toAppVersionPolicy(
    manifestUrl: String,
    packageName: String,
): AppVersionPolicy =
    AppVersionPolicy(
        platform = platform.ifBlank { androidUpdateManifestKeys().firstOrNull() ?: "android" },
        channel = "stable",
        manifestUrl = manifestUrl,
        manifest = this,
        updateMode = preferredUpdateMode(),
        latestVersionCode = versionCode,
        latestVersionName = version,
        minSupportedVersionCode = minSupportedVersionCode,
        forceUpdate = forceUpdate || mandatory,
        packageName = packageName,
        releaseNotes = releaseNotes,
    )

/**
 * Picks one of three translations by the prefix of the lowercased language tag. "zh-TW", "zh-HK"
 * and "zh-Hant..." get traditional text; any other "zh" tag, such as "zh-CN" or a bare "zh", gets
 * simplified; everything else gets English. The traditional text defaults to the simplified one
 * when the caller leaves it out.
 */
internal fun String.localizedMessage(
    english: String,
    simplifiedChinese: String,
    traditionalChinese: String = simplifiedChinese,
): String {
    val tag = lowercase()
    return when {
        // The traditional prefixes are tested first because the bare "zh" test below would also
        // match them.
        tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-hant") -> traditionalChinese
        tag.startsWith("zh") -> simplifiedChinese
        else -> english
    }
}

/**
 * Maps an ApiError.AuthCode code to user text: 1 means incorrect, 2 expired and 3 too many
 * attempts; 4 and every other value give the generic failure message.
 */
internal fun String.localizedVerifyMessage(code: Int): String =
    when (code) {
        1 -> localizedMessage("The verification code is incorrect.", "验证码不正确。", "驗證碼不正確。")
        2 -> localizedMessage("The verification code has expired. Please request a new one.", "验证码已过期，请重新获取。", "驗證碼已過期，請重新取得。")
        3 -> localizedMessage("Too many attempts. Please try again later.", "尝试次数过多，请稍后再试。", "嘗試次數過多，請稍後再試。")
        4 -> localizedMessage("Verification failed. Please try again.", "验证失败，请稍后重试。", "驗證失敗，請稍後再試。")
        else -> localizedMessage("Verification failed. Please try again.", "验证失败，请稍后重试。", "驗證失敗，請稍後再試。")
    }

/**
 * The count suffix appears only when both numbers are known: activeCount 3 with limit 3 gives
 * "Device limit reached 3/3." If either is null, the suffix is empty.
 */
internal fun String.localizedDeviceLimitMessage(activeCount: Int?, limit: Int?): String {
    val counts = if (activeCount != null && limit != null) " $activeCount/$limit" else ""
    return localizedMessage(
        "Device limit reached$counts. Remove an old device and try again.",
        "当前账号设备数量已达上限$counts，请移除旧设备后再登录。",
        "目前帳號裝置數量已達上限$counts，請移除舊裝置後再登入。",
    )
}

/**
 * 7,200,000 ms, read by shouldRefreshCoreConfig.
 */
private const val CONFIG_REFRESH_INTERVAL_MS = 2 * 60 * 60 * 1000L
/**
 * 300,000 ms, read by shouldRefreshUser.
 */
private const val USER_REFRESH_INTERVAL_MS = 5 * 60 * 1000L

/**
 * 1,800,000 ms, read by shouldRefreshDisplay.
 */
private const val DISPLAY_REFRESH_INTERVAL_MS = 30 * 60 * 1000L

/**
 * Handles email sign-in, code verification and the stored session tokens.
 *
 * Sign-in and passkey-challenge calls go through authApiClient without an access token; calls that
 * need one go through apiClient inside withFreshSession. A null runtimeCache only means sign-out
 * has no cache to clear.
 *
 * Cached read and write helpers for probe, latency, URL test and node
 * selection data, and the session handling that retries authenticated
 * requests after refreshing tokens.
 */
class VpnRepository internal constructor(
    private val apiClient: WahooApiClient,
    private val authApiClient: WahooApiClient = apiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache? = null,
    private val serverListCacheStore: ServerListCache? = runtimeCache,
    private val appVersion: String = "",
    private val deviceIdentityProvider: (language: String) -> DeviceMetadata = { language -> DeviceMetadata("", "", "", language) },
    private val integrityReporter: (suspend (String, DeviceMetadata, String) -> IntegrityVerifyResponse)? = null,
    private val signingPublicKeyProvider: () -> ByteArray = SigningPublicKeysFunction(WahooSecurity),
    private val expectedEnv: String = BootstrapEnvironment.current,
    private val artifactUpdateManager: RuntimeArtifactUpdater? = null,
    private val appUpdateManifestUrls: List<String> = BuiltInAppUpdateManifests.urls,
    private val appUpdateManifestUrlPolicy: AppUpdateManifestUrlPolicy = AppUpdateManifestUrlPolicy.Production,
    private val logger: BootstrapLogger = AndroidBootstrapLogger
) {
    // Reads the session store's token stream; first() takes the current value, which
    // withFreshSession and refreshSession use to pick and compare sessions.
    val tokens: Flow<AuthTokens?> = sessionStore.tokens
    // Serialises refreshSession, so concurrent callers holding the same expired tokens do not each
    // spend the refresh token.
    private val refreshMutex = Mutex()

    // Two server steps: sign checks the trimmed address, then sendCode mails the code. Every
    // non-success result becomes an IllegalStateException whose message is already localized from
    // language, so callers can show error.message directly.
    suspend fun requestCode(email: String, language: String) {
        val normalizedEmail = email.trim()
        // The local shape check runs before any network call, so a malformed address never reaches
        // the server.
        if (!normalizedEmail.hasValidEmailShape()) {
            throw IllegalStateException(
                language.localizedMessage(
                    english = "Enter a valid email address.",
                    simplifiedChinese = "请输入有效邮箱地址。",
                    traditionalChinese = "請輸入有效電子郵件地址。"
                )
            )
        }
        val signResponse = authApiClient.sign(normalizedEmail, language)
        // Codes 0 and 3 both go on to sendCode; 1 means the domain is rejected, 4 an invalid
        // address, and any other value is reported with its raw code.
        when (signResponse.code) {
            0 -> Unit
            1 -> throw IllegalStateException(
                language.localizedMessage(
                    english = "This email domain is not allowed.",
                    simplifiedChinese = "此邮箱域名不可用。",
                    traditionalChinese = "此電子郵件網域不可用。"
                )
            )
            3 -> Unit
            4 -> throw IllegalStateException(
                language.localizedMessage(
                    english = "Enter a valid email address.",
                    simplifiedChinese = "请输入有效邮箱地址。",
                    traditionalChinese = "請輸入有效電子郵件地址。"
                )
            )
            else -> throw IllegalStateException(
                language.localizedMessage(
                    english = "Email check failed with code ${signResponse.code}.",
                    simplifiedChinese = "邮箱检查失败，错误码 ${signResponse.code}。",
                    traditionalChinese = "電子郵件檢查失敗，錯誤碼 ${signResponse.code}。"
                )
            )
        }

        val sendResponse = authApiClient.sendCode(normalizedEmail, language)
        // Only 0 counts as success; 2 means a code was already sent and is raised as an error
        // telling the user to check their inbox.
        when (sendResponse.code) {
            0 -> Unit
            2 -> throw IllegalStateException(
                language.localizedMessage(
                    english = "A code was already requested. Please check your email.",
                    simplifiedChinese = "验证码已发送，请检查邮箱。",
                    traditionalChinese = "驗證碼已傳送，請檢查電子郵件。"
                )
            )
            else -> throw IllegalStateException(
                language.localizedMessage(
                    english = "Could not send verification code.",
                    simplifiedChinese = "无法发送验证码。",
                    traditionalChinese = "無法傳送驗證碼。"
                )
            )
        }
    }

    // Trims the email and code before sending. AuthCode and DeviceLimit errors become
    // IllegalStateException with localized text and keep the original as cause; other errors
    // propagate unchanged. On success, tokens are saved before integrity reporting.
    suspend fun verify(email: String, code: String, device: DeviceMetadata) {
        val loginBody = try {
            authApiClient.verify(email.trim(), code.trim(), device)
        } catch (error: ApiError.AuthCode) {
            throw IllegalStateException(
                device.language.localizedVerifyMessage(error.code),
                error
            )
        } catch (error: ApiError.DeviceLimit) {
            throw IllegalStateException(
                device.language.localizedDeviceLimitMessage(error.activeCount, error.limit),
                error
            )
        }
        // Must run before reportIntegrityAfterLogin, which reads the access token back from the
        // token flow.
        saveFreshLogin(loginBody)
        reportIntegrityAfterLogin(device.language)
    }

    // Follows the same save-then-report order as verify, but API errors reach the caller
    // untranslated.
    suspend fun googleSignIn(
        idToken: String,
        device: DeviceMetadata,
    ) {
        val tokens: AuthTokens = authApiClient.googleSignIn(idToken.trim(), device)
        saveFreshLogin(tokens)
        reportIntegrityAfterLogin(device.language)
    }

    suspend fun passkeyOptions(): PasskeyOptionsResponse = authApiClient.passkeyOptions()

    suspend fun passkeySignIn(
        sessionId: String,
        authenticationResponseJson: String,
        device: DeviceMetadata,
    ) {
        val tokens: AuthTokens = authApiClient.passkeySignIn(
            sessionId = sessionId,
            authenticationResponseJson = authenticationResponseJson,
            device = device,
        )
        saveFreshLogin(tokens)
        reportIntegrityAfterLogin(device.language)
    }

    suspend fun passkeyRegistrationOptions(): PasskeyOptionsResponse = withFreshSession { accessToken ->
        apiClient.passkeyRegistrationOptions(accessToken)
    }

    suspend fun registerPasskey(
        sessionId: String,
        deviceName: String,
        registrationResponseJson: String,
    ) {
        withFreshSession { accessToken ->
            apiClient.passkeyRegistrationVerify(
                accessToken = accessToken,
                sessionId = sessionId,
                deviceName = deviceName,
                registrationResponseJson = registrationResponseJson,
            )
        }
    }

    suspend fun passkeys(): List<PasskeySummary> = withFreshSession { accessToken ->
        apiClient.passkeys(accessToken)
    }

    suspend fun deletePasskey(id: String) {
        withFreshSession { accessToken ->
            apiClient.deletePasskey(accessToken, id)
        }
    }

    suspend fun savePushToken(
        token: String,
        platform: String,
        locale: String,
    ) {
        withFreshSession { accessToken ->
            apiClient.savePushToken(accessToken, token, platform, locale)
        }
    }

    // Clears tokens first, then the cached user and runtime data, so nothing from this account is
    // left for the next sign-in.
    suspend fun signOut() {
        sessionStore.clear()
        runtimeCache?.clearAll()
    }

    suspend fun prepareFreshLogin() {
        sessionStore.clear()
        runtimeCache?.clearAll()
    }

    // Falls back to the cached user when the API call fails for any reason other than an auth failure.
    suspend fun user(): UserInfo = withFreshSession { accessToken ->
        runCatching { apiClient.user(accessToken).also { runtimeCache?.writeUser(it) } }
            .getOrElse { error ->
                if (error is ApiError.Unauthorized) throw error
                // A successful fetch is written to the cache, which this fallback and storageTier
                // later read. With no cache, or no cached user, the original error is rethrown.
                val cache = runtimeCache ?: throw error
                cache.readUser() ?: throw error
            }
    }

    // Nodes come only from the display list. The tier is read from the cached user, so until
    // user() has filled the cache the request is made as "trial".
    suspend fun vpnNodes(ipv6Enabled: Boolean): List<VpnNodeConfig> = withFreshSession { accessToken ->
        val cachedDisplay = runtimeCache?.readDisplayServerList()
        val currentUser = runtimeCache?.readUser()
        val tier = currentUser.storageTier()
        // Throws when the updater fails and no display list is cached, or when no updater is
        // configured and no list is cached.
        loadDisplayServerListFromCdn(accessToken, cachedDisplay, tier).toVpnNodeConfigs()
    }

    // Works like vpnNodes but also returns the cached user and region manifest. Regions are only
    // read from the cache here, never synced, and fall back to a default RegionManifest().
    suspend fun displayResources(ipv6Enabled: Boolean): DisplayResources = withFreshSession { accessToken ->
        val cachedDisplay = runtimeCache?.readDisplayServerList()
        val cachedManifest = runtimeCache?.readRegionManifest()
        val currentUser = runtimeCache?.readUser()
        val tier = currentUser.storageTier()
        val artifacts = loadDisplayRuntimeArtifactsFromCdn(accessToken, cachedDisplay, tier)
        DisplayResources(
            user = currentUser,
            nodes = artifacts.display.toVpnNodeConfigs(),
            regions = cachedManifest ?: RegionManifest(),
            probeProfile = ProbeProfile(),
        )
    }

    // Falls back to the currently active resources when loading fails, except on Unauthorized.
    suspend fun runtimeResources(ipv6Enabled: Boolean): RuntimeResources {
        // Integrity reporting runs inside the session block, so a retry after a token refresh
        // reports "connect" a second time; its own failures are only logged.
        return try {
            withFreshSession { accessToken ->
                reportIntegrity(accessToken, "connect")
                loadRuntimeResources(accessToken, ipv6Enabled)
            }
        } catch (error: Throwable) {
            // Unauthorized is rethrown even when an active config exists. Any other failure goes
            // to activeRuntimeResources, and if that returns null the original error propagates.
            if (error is ApiError.Unauthorized) {
                throw error
            }
            activeRuntimeResources(error) ?: throw error
        }
    }

    // Reads the cached display list, core config, regions and user, syncs artifacts or falls back
    // to cached ones, then takes the display list and config from those artifacts. The loaders
    // fetch on their own only when artifacts is null. DNS and rule profiles are fixed to global.
    private suspend fun loadRuntimeResources(accessToken: String, ipv6Enabled: Boolean): RuntimeResources {
        val cachedServerList: DisplayServerListResponse? = runtimeCache?.readDisplayServerList()
        val cachedCore: CoreConfigResponse? = runtimeCache?.readCoreConfig()
        val cachedRegions: RegionManifest? = runtimeCache?.readRegionManifest()
        val cachedUserProfile = runtimeCache?.readUser()
        val tier = cachedUserProfile.storageTier()
        val artifacts = loadRuntimeArtifacts(accessToken, tier, cachedServerList, cachedCore, cachedRegions)
        val servers = loadDisplayServerList(accessToken, cachedServerList, artifacts, tier)
        val config = loadCoreConfig(accessToken, cachedCore, artifacts, tier)
        val user = runtimeCache?.readUser()
        val nodes = servers.toVpnNodeConfigs()
        // Regions come first from the synced artifacts, then from the cache, then from a default
        // manifest.
        val regions = artifacts?.regions ?: cachedRegions ?: RegionManifest()
        return RuntimeResources(user, nodes, config, regions, "global", RuleProfile.GLOBAL.wireName, ProbeProfile())
    }

    // Reports only when a non-blank access token is stored, which saveFreshLogin has just written.
    private suspend fun reportIntegrityAfterLogin(language: String) {
        val token = tokens.first()?.accessToken?.takeIf { it.isNotBlank() } ?: return
        reportIntegrity(token, "login", language)
    }

    // Best effort: with no reporter configured nothing is sent, and any exception from the
    // identity lookup or the reporter is caught and logged as a warning, so login and connect
    // carry on. A blank language becomes "en".
    private suspend fun reportIntegrity(accessToken: String, action: String, language: String = "") {
        val reporter = integrityReporter ?: return
        runCatching {
            val deviceMetadata = deviceIdentityProvider(language.ifBlank { "en" })
            reporter(accessToken, deviceMetadata, action)
        }.onSuccess { response ->
            logger.info(
                category = "android_integrity_reported",
                message = "action=$action decision=${response.decision} risk=${response.risk} trusted=${response.trusted} reason=${response.reason}",
            )
        }.onFailure { error ->
            logger.warn(
                category = "android_integrity_report_failed",
                message = "action=$action",
                error = error,
            )
        }
    }

    suspend fun resetRuntimeConfig() {
        runtimeCache?.clearRuntimeConfigForReset()
    }

    suspend fun readActiveRuntimeConfig(): ActiveRuntimeConfig? = runtimeCache?.readActiveRuntimeConfig()

    suspend fun writeActiveRuntimeConfig(config: ActiveRuntimeConfig) {
        runtimeCache?.writeActiveRuntimeConfig(config)
    }

    suspend fun cachedUser(): UserInfo? = runtimeCache?.readUser()

    // Refresh after 5 minutes
    suspend fun shouldRefreshUser(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A missing cache or timestamp means refresh now. The boundary is inclusive: with an
        // update at 1,000,000 and now at 1,300,000, the gap of 300,000 meets the interval and
        // returns true.
        val lastUpdatedAt = runtimeCache?.readUserUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= USER_REFRESH_INTERVAL_MS
    }

    // Refresh after 30 minutes
    suspend fun shouldRefreshDisplay(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // The same rule with a 30-minute gap: an update at 0 checked at 1,800,000 returns true.
        val lastUpdatedAt = runtimeCache?.readDisplayServerListUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= DISPLAY_REFRESH_INTERVAL_MS
    }

    // Refresh after 2 hours
    suspend fun shouldRefreshCoreConfig(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // The same inclusive rule against the core config timestamp, with a two-hour interval.
        val lastUpdatedAt = runtimeCache?.readCoreConfigUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= CONFIG_REFRESH_INTERVAL_MS
    }

    // Refresh after 2 hours
    suspend fun shouldRefreshAppUpdate(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // The same inclusive rule against the timestamp of the cached update manifest JSON.
        val lastUpdatedAt = runtimeCache?.readAppUpdateManifestUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= APP_UPDATE_REFRESH_INTERVAL_MS
    }

    // Only a cached display list is required; the user may be null, and regions fall back to a
    // default manifest.
    suspend fun cachedDisplayResources(): DisplayResources? {
        val cache = runtimeCache ?: return null
        val displayServerList = cache.readDisplayServerList() ?: return null
        return DisplayResources(
            user = cache.readUser(),
            nodes = displayServerList.toVpnNodeConfigs(),
            regions = cache.readRegionManifest() ?: RegionManifest(),
            probeProfile = ProbeProfile(),
        )
    }

    // 优先使用缓存中有效的 active runtime 配置；否则用缓存的服务器列表与核心配置拼装默认资源。
    suspend fun cachedRuntimeResources(): RuntimeResources? {
        val cache = runtimeCache ?: return null
        // The return inside let skips the assembly below. Unlike activeRuntimeResources, this path
        // does not set activeFallback.
        cache.readActiveRuntimeConfig()
            ?.takeIf { it.nodes.isNotEmpty() && it.coreConfig.payload.isNotBlank() }
            ?.let { config ->
                return RuntimeResources(
                    user = cache.readUser(),
                    nodes = config.nodes,
                    coreConfig = config.coreConfig,
                    regions = config.regions,
                    dnsProfile = config.dnsProfile,
                    ruleProfile = config.ruleProfile,
                    probeProfile = config.probeProfile,
                    selectedNodeId = config.selectedNodeId,
                )
            }
        // Both the server list and the core config must be cached; regions may fall back to a
        // default.
        val serverList = cache.readDisplayServerList() ?: return null
        val coreConfig = cache.readCoreConfig() ?: return null
        return RuntimeResources(
            user = cache.readUser(),
            nodes = serverList.toVpnNodeConfigs(),
            coreConfig = coreConfig,
            regions = cache.readRegionManifest() ?: RegionManifest(),
            dnsProfile = "global",
            ruleProfile = RuleProfile.GLOBAL.wireName,
            probeProfile = ProbeProfile(),
        )
    }

    // 仅读本地缓存的升级清单，解析并校验签名后转换为版本策略；任一步失败返回 null。
    suspend fun cachedAppVersionPolicy(packageName: String): AppVersionPolicy? {
        val cache = runtimeCache ?: return null
        val rawJson = cache.readAppUpdateManifestJson() ?: return null
        val manifest = runCatching {
            // Uses the same Json instance as the download path, so cached and downloaded manifests
            // decode the same way.
            authApiClient.json.decodeFromString(AppUpdateManifest.serializer(), rawJson)
        }.mapCatching { decoded ->
            MetaPayloadVerifier.verifyAppUpdateManifest(decoded, signingPublicKeyProvider)
            decoded
        }.getOrNull() ?: return null
        // The URL is empty because this manifest came from the cache, not from a download.
        return manifest.toAppVersionPolicy("", packageName)
    }

    // 回退到缓存中上次生效的 runtime 配置，并标记为过期缓存。
    private suspend fun activeRuntimeResources(error: Throwable): RuntimeResources? {
        val cache = runtimeCache ?: return null
        val config = cache.readActiveRuntimeConfig() ?: return null
        // Applies the same validity rule as cachedRuntimeResources: at least one node and a
        // non-blank core payload.
        if (config.nodes.isEmpty() || config.coreConfig.payload.isBlank()) return null
        // Logs the saved time, the node count and the config version, so logs show which stale
        // config was used.
        logger.warn(
            "runtime_resources_failed_using_active_config",
            "active_saved_at=${config.savedAtMillis} nodes=${config.nodes.size} config=${config.coreConfig.versionCode}",
            error,
        )
        // activeFallback = true lets callers tell this stale config apart from freshly loaded
        // resources.
        return RuntimeResources(
            user = cache.readUser(),
            nodes = config.nodes,
            coreConfig = config.coreConfig,
            regions = config.regions,
            dnsProfile = config.dnsProfile,
            ruleProfile = config.ruleProfile,
            probeProfile = config.probeProfile,
            selectedNodeId = config.selectedNodeId,
            activeFallback = true,
        )
    }

    // 使用新会话提交 Android 支付凭据。
    suspend fun submitAndroidPurchase(receipt: AndroidPurchaseReceipt): AndroidPurchaseResponse =
        withFreshSession { sessionToken -> apiClient.submitAndroidPurchase(sessionToken, receipt) }

    // 使用新会话创建 AlphaPay 收银台订单。
    suspend fun createAlphaPayCheckout(sku: String, payType: String, callback: String): AlphaPayCheckoutResponse =
        withFreshSession { sessionToken -> apiClient.createAlphaPayCheckout(sessionToken, sku, payType, callback) }

    suspend fun rmbPaymentPlans(): List<RmbPaymentPlan> {
        return withFreshSession { session -> apiClient.rmbPaymentPlans(session) }
    }

    // Local state is cleared only after the API call returns. If deletion throws, the tokens and
    // cache stay in place.
    suspend fun deleteAccount() {
        withFreshSession { session ->
            apiClient.deleteAccount(session)
        }
        sessionStore.clear()
        runtimeCache?.clearAll()
    }

    // Failures are only logged; reporting never interrupts the caller.
    suspend fun syncReport(report: SyncReportRequest) {
        runCatching {
            withFreshSession { session ->
                apiClient.syncReport(session, report)
            }
        }.onFailure { error ->
            logger.warn("sync_report_failed", report.stage, error)
        }
    }

    suspend fun appVersionPolicy(packageName: String, signingCertSha256: String): AppVersionPolicy {
        // firstNotNullOfOrNull stops at the first URL that yields a verified manifest with files,
        // so later candidates are never fetched.
        val update = appUpdateManifestUrls()
            .firstNotNullOfOrNull { url -> appUpdateManifestFromUrl(url) }
        if (update == null) {
            // No manifest could be loaded: fall back to a default policy.
            return AppVersionPolicy(
                platform = "android",
                channel = expectedUpdateChannel(),
                packageName = packageName,
                updateMode = androidDistribution().defaultUpdateMode,
            )
        }
        // update.first is the URL the manifest actually came from: either the index's target or
        // the candidate itself.
        return update.second.toAppVersionPolicy(update.first, packageName)
    }

    // The bootstrap-provided URL comes first, then the built-in URLs, trimmed and with blanks
    // dropped. distinct() keeps the first occurrence, so a built-in URL equal to the bootstrap one
    // is fetched only once.
    private suspend fun appUpdateManifestUrls(): List<String> {
        val candidates = mutableListOf<String>()
        controlBootstrapUpdateManifestUrl()?.let { candidates += it }
        candidates += appUpdateManifestUrls.map { it.trim() }.filter { it.isNotBlank() }
        return candidates.distinct()
    }

    // The URL may point either at an update index (which names the manifest for this device)
    // or directly at a manifest.
    private suspend fun appUpdateManifestFromUrl(url: String): Pair<String, AppUpdateManifest>? {
        // A failed download is logged and this candidate is skipped.
        val indexJson = runCatching { authApiClient.downloadBytes(url) }
            .onFailure { logger.warn("app_update_manifest_fetch_failed", url, it) }
            .getOrNull()?.decodeToString() ?: return null
        // A body that does not parse as an index, an empty manifests map, a channel mismatch, a
        // rejected URL or no usable key all leave indexManifestUrl null. The downloaded body is
        // then treated as the manifest itself.
        val indexManifestUrl = runCatching {
            authApiClient.json.decodeFromString<AppUpdateIndex>(indexJson)
                .takeIf { it.manifests.isNotEmpty() }
                ?.let { validatedManifestUrlForThisDevice(it) }
        }.onFailure {
            logger.warn("app_update_index_fetch_failed", url, it)
        }.getOrNull()
        val manifestUrl = indexManifestUrl ?: url
        // Avoids a second download when the candidate URL already pointed at a manifest.
        val manifestJson = if (indexManifestUrl == null) {
            indexJson
        } else {
            runCatching { authApiClient.downloadBytes(manifestUrl) }
                .onFailure { logger.warn("app_update_manifest_fetch_failed", manifestUrl, it) }
                .getOrNull()?.decodeToString() ?: return null
        }
        // The signature is verified before anything is cached; any decode or verification
        // exception drops this candidate.
        val manifest = runCatching {
            authApiClient.json.decodeFromString<AppUpdateManifest>(manifestJson).also {
                MetaPayloadVerifier.verifyAppUpdateManifest(it, signingPublicKeyProvider)
            }
        }.onFailure {
            logger.warn("app_update_manifest_fetch_failed", manifestUrl, it)
        }.getOrNull() ?: return null
        // A manifest with no file entries is skipped and never cached.
        if (manifest.files.isEmpty()) return null
        // Only verified manifests with files reach the cache that cachedAppVersionPolicy reads.
        runtimeCache?.writeAppUpdateManifestJson(manifestJson)
        return manifestUrl to manifest
    }

    // Takes the update URL from the cached control bootstrap; a missing cache, missing bootstrap
    // or blank value gives null.
    private suspend fun controlBootstrapUpdateManifestUrl(): String? {
        val cache = runtimeCache ?: return null
        cache.readControlBootstrap()?.update?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        return null
    }

    // The channel must equal "stable", or check throws IllegalStateException. The first
    // distribution key with a non-blank entry is passed to the URL policy, which may throw, and is
    // then returned. The caller's runCatching catches both kinds of exception.
    @Throws(URISyntaxException::class)
    private fun validatedManifestUrlForThisDevice(index: AppUpdateIndex): String? {
        check(index.channel == expectedUpdateChannel()) { "App update index channel mismatch." }
        androidUpdateManifestKeys().forEach { key ->
            val raw = index.manifests[key]?.trim().orEmpty()
            if (raw.isNotBlank()) {
                appUpdateManifestUrlPolicy.validate(raw, index.channel, key)
                return raw
            }
        }
        return null
    }

    // This fixed channel is used both for the index check and for the default policy.
    private fun expectedUpdateChannel(): String = "stable"

    // The cache is cleared before the tokens are saved, so cached data from an earlier account is
    // never paired with the new session.
    private suspend fun saveFreshLogin(tokens: AuthTokens) {
        runtimeCache?.clearAll()
        sessionStore.save(tokens)
    }

    // When artifacts are present, their display list is returned; the CDN is not
    // tried.
    private suspend fun loadDisplayServerList(
        accessToken: String,
        cached: DisplayServerListResponse?,
        artifacts: RuntimeArtifacts?,
        tier: String,
    ): DisplayServerListResponse =
        if (artifacts != null) artifacts.display else loadDisplayServerListFromCdn(accessToken, cached, tier)

    private suspend fun loadDisplayServerListFromCdn(
        accessToken: String,
        cached: DisplayServerListResponse?,
        tier: String,
    ): DisplayServerListResponse {
        return loadDisplayRuntimeArtifactsFromCdn(accessToken, cached, tier).display
    }

    // With an updater, this syncs the display and probe lists. Unauthorized, or any failure with
    // no cached list, is rethrown; otherwise the cached list is paired with the cached or default
    // probe list. Without an updater, the cached list is used, or IllegalStateException is thrown.
    private suspend fun loadDisplayRuntimeArtifactsFromCdn(
        accessToken: String,
        cachedDisplayList: DisplayServerListResponse?,
        tier: String,
    ): DisplayRuntimeArtifacts {
        return artifactUpdateManager?.let {
            runCatching {
                it.syncDisplayAndProbeFromCdn(accessToken, "mihomo", "android", tier)
            }.getOrElse { error ->
                if (error is ApiError.Unauthorized || cachedDisplayList == null) {
                    throw error
                }
                DisplayRuntimeArtifacts(
                    display = cachedDisplayList,
                    tcpProbeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList(),
                )
            }
        } ?: run {
            val display = cachedDisplayList ?: error("Display artifact manager is not configured.")
            DisplayRuntimeArtifacts(
                display = display,
                tcpProbeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList(),
            )
        }
    }

    // Sources in order: config from the already-synced artifacts; a new updater sync, which
    // rethrows Unauthorized or any failure with no cache and otherwise uses the cached config; the
    // cached config alone; and finally IllegalStateException.
    private suspend fun loadCoreConfig(
        accessToken: String,
        cached: CoreConfigResponse?,
        artifacts: RuntimeArtifacts?,
        tier: String,
    ): CoreConfigResponse {
        return artifacts?.config
            ?: artifactUpdateManager?.let {
                runCatching {
                    it.sync(accessToken, "mihomo", "android", tier).config
                }.getOrElse { error ->
                    if (error is ApiError.Unauthorized || cached == null) {
                        throw error
                    }
                    cached
                }
            } ?: run {
                if (cached != null) cached else error("Config artifact manager is not configured.")
            }
    }

    // Without a manager, returns cached artifacts or null. With one, syncs and logs versions. On
    // any failure other than Unauthorized it returns cached artifacts when both the display list
    // and core config are cached, and otherwise throws ConnectionFailureException.
    private suspend fun loadRuntimeArtifacts(
        accessToken: String,
        tier: String,
        cachedDisplayList: DisplayServerListResponse?,
        cachedCoreConfig: CoreConfigResponse?,
        cachedRegions: RegionManifest?,
    ): RuntimeArtifacts? {
        val manager = artifactUpdateManager ?: run {
            logger.warn("artifact_sync_unavailable", "manager=missing")
            return cachedRuntimeArtifacts(cachedDisplayList, cachedCoreConfig, cachedRegions)
        }
        // Absent cached items are logged as version 0.
        logger.info(
            "artifact_sync_start",
            "engine=mihomo platform=android tier=$tier " +
                "cached_display=${cachedDisplayList?.versionCode ?: 0} " +
                "cached_config=${cachedCoreConfig?.versionCode ?: 0} " +
                "cached_regions=${cachedRegions?.version ?: 0}",
        )
        return runCatching {
            manager.sync(accessToken, "mihomo", "android", tier).also { artifacts ->
                logger.info(
                    "artifact_sync_success",
                    "display=${artifacts.display.versionCode} " +
                        "config=${artifacts.config.versionCode} " +
                        "regions=${artifacts.regions.version}",
                )
            }
        }.recoverCatching { error ->
            if (error is ApiError.Unauthorized) throw error
            // Rethrowing Unauthorized inside recoverCatching leaves the result failed, and
            // getOrThrow then raises it unchanged.
            cachedRuntimeArtifacts(cachedDisplayList, cachedCoreConfig, cachedRegions)?.also { artifacts ->
                logger.warn(
                    "artifact_sync_failed_using_last_known_good",
                    "cached_display=${artifacts.display.versionCode} " +
                        "cached_config=${artifacts.config.versionCode} " +
                        "cached_regions=${artifacts.regions.version}",
                    error,
                )
            } ?: run {
                logger.warn("artifact_sync_failed_no_cache", "throwing", error)
                // Passes MANIFEST_CONFIG and "RUNTIME_ARTIFACTS" to the error's category and stage
                // helpers, and keeps the original error as cause.
                throw ConnectionFailureException(
                    category = error.connectionFailureCategory(ConnectionFailureCategory.MANIFEST_CONFIG),
                    stage = error.connectionFailureStage("RUNTIME_ARTIFACTS"),
                    message = error.message ?: "Runtime artifacts are not available.",
                    cause = error,
                )
            }
        }.getOrThrow()
    }

    // Both the display list and the core config are required; with a cached display list but no
    // config, the result is null. Regions fall back to RegionManifest().
    private fun cachedRuntimeArtifacts(
        cachedDisplayList: DisplayServerListResponse?,
        cachedCoreConfig: CoreConfigResponse?,
        cachedRegions: RegionManifest?,
    ): RuntimeArtifacts? {
        return if (cachedDisplayList != null && cachedCoreConfig != null) {
            RuntimeArtifacts(
                display = cachedDisplayList,
                config = cachedCoreConfig,
                regions = cachedRegions ?: RegionManifest(),
            )
        } else {
            null
        }
    }

    // Reads only the cache; with no cache or no stored list it returns a default TcpProbeList().
    suspend fun tcpProbeList(): TcpProbeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList()

    suspend fun readServerUrlTest(selector: String): ServerUrlTestSummary? = runtimeCache?.readServerUrlTest(selector)

    suspend fun writeServerUrlTest(summary: ServerUrlTestSummary) {
        runtimeCache?.writeServerUrlTest(summary)
    }

    suspend fun readTcpLatency(selector: String): ServerLatencySummary? = runtimeCache?.readTcpLatency(selector)

    suspend fun writeTcpLatency(summary: ServerLatencySummary) {
        runtimeCache?.writeTcpLatency(summary)
    }

    // Returns null both when no node is selected and when no cache is configured; without a cache,
    // writeSelectedNodeId is dropped.
    suspend fun readSelectedNodeId(): Int? = runtimeCache?.readSelectedNodeId()

    suspend fun writeSelectedNodeId(nodeId: Int?) {
        runtimeCache?.writeSelectedNodeId(nodeId)
    }

    // Throws "No active session" when no tokens are stored. On Unauthorized it refreshes and
    // retries exactly once, and a second Unauthorized propagates. The request block can therefore
    // run twice, repeating any side effects inside it.
    private suspend fun <T> withFreshSession(request: suspend (accessToken: String) -> T): T {
        val session = tokens.first() ?: error("No active session")
        return try {
            request(session.accessToken)
        } catch (unauthorized: ApiError.Unauthorized) {
            // Passing the tokens from the failed attempt lets refreshSession detect that another
            // caller already replaced them.
            val fresh = refreshSession(expired = session)
            request(fresh.accessToken)
        }
    }

    // Under the mutex, a stored session that differs from expired is returned without any network
    // call. A null or unchanged session is refreshed and saved. If the refresh is Unauthorized,
    // the store is checked again for a replacement, then cleared and the error rethrown; other
    // refresh errors propagate and leave the tokens in place.
    private suspend fun refreshSession(expired: AuthTokens): AuthTokens {
        refreshMutex.withLock {
            // Another caller may already have replaced the expired session.
            val current = tokens.first()
            if (current != null && !current.sameSession(expired)) {
                return current
            }
            try {
                val fresh = apiClient.refresh(expired.refreshToken)
                sessionStore.save(fresh)
                return fresh
            } catch (unauthorized: ApiError.Unauthorized) {
                // Re-read because the store can change during the refresh call, for example
                // through saveFreshLogin, which does not take this mutex.
                val latest = tokens.first()
                if (latest != null && !latest.sameSession(expired)) {
                    return latest
                }
                sessionStore.clear()
                throw unauthorized
            }
        }
    }
}
