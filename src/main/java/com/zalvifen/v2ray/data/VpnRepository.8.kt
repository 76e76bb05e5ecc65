package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.RmbPaymentPlan
import com.zalvifen.v2ray.api.SyncReportRequest
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.session.TokenStore

class VpnRepository(
    private val apiClient: WahooApiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache?,
    private val appUpdateManifestUrls: List<String>,
    private val logger: BootstrapLogger,
) {

    suspend fun rmbPaymentPlans(): List<RmbPaymentPlan> {
        return withFreshSession { session -> apiClient.rmbPaymentPlans(session) }
    }

    suspend fun deleteAccount() {
        withFreshSession { session ->
            apiClient.deleteAccount(session)
        }
        // Local state is cleared only after the remote delete returns; if that call throws, the
        // stored session and cache are kept.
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
        // Candidates are tried in order and fetching stops at the first one that yields a
        // manifest.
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
        return update.second.toAppVersionPolicy(update.first, packageName)
    }

    private suspend fun appUpdateManifestUrls(): List<String> {
        val candidates = mutableListOf<String>()
        // The bootstrap-provided URL goes first so it is tried before the configured ones.
        controlBootstrapUpdateManifestUrl()?.let { candidates += it }
        candidates += appUpdateManifestUrls.map { it.trim() }.filter { it.isNotBlank() }
        // distinct keeps the first occurrence, so a configured URL equal to the bootstrap one is
        // not fetched twice.
        return candidates.distinct()
    }
}
