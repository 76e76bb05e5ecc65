/*
 * Gathers the whole main screen's state into one immutable value: sign-in progress, account,
 * server list and regions, configuration profiles, VPN connection and health, navigation, latency
 * and speed readings, passkeys, notifications, update and diagnostics status, and one-off messages
 * or purchase events. Because it is a Kotlin data class of vals, a changed state comes from copy()
 * with the new fields, and equality compares field by field.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.PasskeySummary
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.data.RegionManifest
import com.zalvifen.v2ray.data.RuleProfile
import com.zalvifen.v2ray.debug.DebugDiagnosticsSnapshot
import com.zalvifen.v2ray.push.AppNotification
import com.zalvifen.v2ray.update.AppUpdateUiState
import com.zalvifen.v2ray.vpn.DnsProfile
import com.zalvifen.v2ray.vpn.RuntimeHealthSnapshot
import com.zalvifen.v2ray.vpn.VpnConnectionState

/**
 * Every property has a default, so MainUiState() is the starting state: loading, signed out at the
 * email step, on the Home tab of the tab screen, disconnected, with no nodes, no selected node and
 * zero latency and speeds. Nullable fields use null for absence: no user yet, no sync or
 * connection time, no open settings route, and no pending message or purchase event.
 */
data class MainUiState(
    val loading: Boolean = true,
    val signedIn: Boolean = false,
    val email: String = "",
    val code: String = "",
    val loginStep: LoginStep = LoginStep.Email,
    val user: UserInfo? = null,
    val userSyncedAtMillis: Long? = null,
    val nodes: List<VpnNodeConfig> = emptyList(),
    val regions: RegionManifest = RegionManifest(),
    val serverPayloadUpdatedAtMillis: Long? = null,
    val coreConfigPayload: String = "",
    val coreConfigVersionCode: Long = 0,
    val dnsProfile: DnsProfile = DnsProfile.GLOBAL,
    val ruleProfile: RuleProfile = RuleProfile.GLOBAL,
    val probeProfile: ProbeProfile = ProbeProfile(),
    val selectedNodeId: Int? = null,
    val smartRecommendationSelected: Boolean = false,
    val vpnState: VpnConnectionState = VpnConnectionState.Disconnected,
    val runtimeHealth: RuntimeHealthSnapshot? = null,
    val screen: AppScreen = AppScreen.Tabs,
    val activeTab: AppTab = AppTab.Home,
    val settingsRoute: SettingsRoute? = null,
    val preferRmbPayment: Boolean = false,
    val appSettings: AppSettings = AppSettings(),
    val refreshingServers: Boolean = false,
    val refreshingLatency: Boolean = false,
    val localLatencyBySelector: Map<String, Long> = emptyMap(),
    val homeServerLatencyMs: Long = 0,
    val homeServerLatencyTesting: Boolean = false,
    val uploadMbps: Double = 0.0,
    val downloadMbps: Double = 0.0,
    val connectedAtMillis: Long? = null,
    val passkeys: List<PasskeySummary> = emptyList(),
    val passkeysLoading: Boolean = false,
    val passkeyMessage: String? = null,
    val notifications: List<AppNotification> = emptyList(),
    val appUpdate: AppUpdateUiState = AppUpdateUiState(),
    val debugDiagnostics: DebugDiagnosticsSnapshot = DebugDiagnosticsSnapshot(),
    val debugDiagnosticsLoading: Boolean = false,
    val message: String? = null,
    val purchaseEvent: InAppPurchaseEvent? = null,
)
