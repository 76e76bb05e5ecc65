package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AlphaPayCheckoutResponse
import com.zalvifen.v2ray.api.AndroidPurchaseReceipt
import com.zalvifen.v2ray.api.AndroidPurchaseResponse
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.WahooApiClient

class VpnRepository(
    private val apiClient: WahooApiClient,
    private val authApiClient: WahooApiClient,
    private val runtimeCache: RuntimeCache?,
    private val signingPublicKeyProvider: () -> ByteArray,
    private val logger: BootstrapLogger,
) {
    // 优先使用缓存中有效的 active runtime 配置；否则用缓存的服务器列表与核心配置拼装默认资源。
    suspend fun cachedRuntimeResources(): RuntimeResources? {
        val cache = runtimeCache ?: return null
        // The active config is used only when it has at least one node and a non-blank core
        // payload; otherwise fall through to the separately cached server list and core config.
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
        // Both the server list and the core config are required; if either is missing, the result
        // is null.
        val serverList = cache.readDisplayServerList() ?: return null
        val coreConfig = cache.readCoreConfig() ?: return null
        // Fallback defaults: global DNS and rule profiles, an empty region manifest when none is
        // cached, a default probe profile, and no selectedNodeId passed.
        return RuntimeResources(
            user = cache.readUser(),
            nodes = serverList.toVpnNodeConfigs(),
            coreConfig = coreConfig,
            regions = cache.readRegionManifest() ?: RegionManifest(),
            dnsProfile = "global",
            ruleProfile = RuleProfile.GLOBAL.wireName,
            probeProfile = com.zalvifen.v2ray.api.ProbeProfile(),
        )
    }

    // 仅读本地缓存的升级清单，解析并校验签名后转换为版本策略；任一步失败返回 null。
    suspend fun cachedAppVersionPolicy(packageName: String): AppVersionPolicy? {
        val cache = runtimeCache ?: return null
        val rawJson = cache.readAppUpdateManifestJson() ?: return null
        val manifest = runCatching {
            authApiClient.json.decodeFromString(AppUpdateManifest.serializer(), rawJson)
        }.mapCatching { decoded ->
            MetaPayloadVerifier.verifyAppUpdateManifest(decoded, signingPublicKeyProvider)
            decoded
        }.getOrNull() ?: return null
        return manifest.toAppVersionPolicy("", packageName)
    }

    // 回退到缓存中上次生效的 runtime 配置，并标记为过期缓存。
    private suspend fun activeRuntimeResources(error: Throwable): RuntimeResources? {
        val cache = runtimeCache ?: return null
        val config = cache.readActiveRuntimeConfig() ?: return null
        // Same validity rule as cachedRuntimeResources, so an empty or payload-less active config
        // is never returned as the fallback.
        if (config.nodes.isEmpty() || config.coreConfig.payload.isBlank()) return null
        logger.warn(
            "runtime_resources_failed_using_active_config",
            "active_saved_at=${config.savedAtMillis} nodes=${config.nodes.size} config=${config.coreConfig.versionCode}",
            error,
        )
        return RuntimeResources(
            user = cache.readUser(),
            nodes = config.nodes,
            coreConfig = config.coreConfig,
            regions = config.regions,
            dnsProfile = config.dnsProfile,
            ruleProfile = config.ruleProfile,
            probeProfile = config.probeProfile,
            selectedNodeId = config.selectedNodeId,
            staleCache = true,
        )
    }

    // 使用新会话提交 Android 支付凭据。
    suspend fun submitAndroidPurchase(receipt: AndroidPurchaseReceipt): AndroidPurchaseResponse =
        withFreshSession { sessionToken -> apiClient.submitAndroidPurchase(sessionToken, receipt) }

    // 使用新会话创建 AlphaPay 收银台订单。
    suspend fun createAlphaPayCheckout(sku: String, payType: String, callback: String): AlphaPayCheckoutResponse =
        withFreshSession { sessionToken -> apiClient.createAlphaPayCheckout(sessionToken, sku, payType, callback) }
}
