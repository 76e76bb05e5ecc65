/*
 * Turns a selected node and the app settings into a runtime config, saves it, and starts or stops
 * the VPN service by intent. Live statuses come from the monitor flow, while the point-in-time
 * status and the last error are read from the diagnostics store. connect clears the old error and
 * saves the config before starting the service; disconnect sends the stop intent before clearing
 * the saved config. A stored active state becomes Disconnected when no matching service is found
 * running.
 */
package com.zalvifen.v2ray.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.core.content.ContextCompat
import com.zalvifen.v2ray.AppSettings
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.dnsUserOverride
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.Flow

class VpnController(
    private val context: Context,
    private val runtimeStore: VpnRuntimeStore
) {
    private val statusMonitor = VpnStatusMonitor(context)
    private val diagnosticsStore = VpnDiagnosticsStore(context)
    val statuses: Flow<VpnRuntimeStatus> = statusMonitor.statuses()

    /**
     * Returns null when VPN permission is already granted; otherwise the returned intent must be
     * launched for user consent before connecting.
     */
    fun prepareIntent(): Intent? = VpnService.prepare(context)

    suspend fun connect(
        nodeConfig: VpnNodeConfig,
        appSettings: AppSettings,
        coreConfigPayload: String,
        userUuid: String,
        dnsProfile: DnsProfile
    ) {
        // Both parts are required, and a missing one throws IllegalStateException before anything
        // is cleared, saved or started.
        val config = nodeConfig.config ?: error("Selected node has no VPN config")
        val setting = nodeConfig.setting ?: error("Selected node has no VPN setting")
        val runtimeConfig = VpnRuntimeConfig(
            serverName = nodeConfig.node.name,
            config = config,
            setting = setting.copy(ipv6Enabled = appSettings.ipv6Enabled),
            runtime = VpnRuntime.Mihomo,
            coreConfigPayload = coreConfigPayload.replace(USER_UUID_PLACEHOLDER, userUuid),
            selector = nodeConfig.selector,
            controllerAddress = DEFAULT_CONTROLLER_ADDRESS,
            controllerSecret = randomControllerSecret(),
            routingMode = appSettings.routingMode,
            dnsProfile = dnsProfile,
            dnsOverride = appSettings.dnsUserOverride(),
            mihomoLogLevel = appSettings.logLevel
        )
        // Clearing first keeps an error from an earlier attempt from being reported for this one.
        diagnosticsStore.clearLastError()
        runtimeStore.save(runtimeConfig)

        val intent = ZalviFenService.startIntent(context, runtimeConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    suspend fun disconnect() {
        context.startService(ZalviFenService.stopIntent(context))
        runtimeStore.clear()
    }

    fun lastError(): String? = diagnosticsStore.lastError()

    fun currentStatus(): VpnRuntimeStatus? {
        val status = diagnosticsStore.currentStatus() ?: return null
        // A persisted active state is stale if the service process is no longer running
        return if (status.state.isActive() && !isVpnServiceRunning()) {
            // The replacement has no message and no health snapshot, so any health read from disk
            // is dropped in this case.
            VpnRuntimeStatus(
                state = VpnConnectionState.Disconnected,
                message = null
            )
        } else {
            status
        }
    }

    private fun isVpnServiceRunning(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { service ->
            service.service.className == ZalviFenService::class.java.name
        }
    }

    private companion object {
        @Deprecated("Xray controller APIs are disabled for soft migration; use Mihomo controller.")
        const val DEFAULT_CONTROLLER_ADDRESS = "127.0.0.1:19090"

        @Deprecated("Xray user UUID placeholders are disabled for soft migration.")
        const val USER_UUID_PLACEHOLDER = "__USER_UUID__"
    }
}

private fun randomControllerSecret(): String {
    // 24 random bytes encode to exactly 32 URL-safe Base64 characters; 24 is a multiple of 3, so
    // no padding would be needed anyway.
    val bytes = ByteArray(24)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

private fun VpnConnectionState.isActive(): Boolean = this == VpnConnectionState.Connecting ||
    this == VpnConnectionState.Connected ||
    this == VpnConnectionState.Disconnecting
