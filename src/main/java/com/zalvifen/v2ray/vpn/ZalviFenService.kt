/*
 * Runs the VPN as a foreground VpnService. A start intent is parsed into a VpnRuntimeConfig, the
 * Android tun interface is built and established, and its descriptor is handed to MihomoRuntime.
 * Every state change goes through broadcastStatus, which saves a VpnRuntimeStatus to
 * VpnDiagnosticsStore and sends the ACTION_STATUS broadcast that VpnStatusMonitor parses. The
 * flags stopping and failed link startTunnel, failTunnel and stopTunnel: after a failure is
 * reported, stopTunnel skips its own disconnect broadcasts. The companion builds start and stop
 * intents and passes the core payload through a cache file path.
 */
package com.zalvifen.v2ray.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.zalvifen.v2ray.MainActivity
import com.zalvifen.v2ray.R
import com.zalvifen.v2ray.RoutingMode
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.XraySetting
import com.zalvifen.v2ray.api.toJsonElement
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Supplies the health state when broadcastStatus is called without one; Disconnected and
 * Disconnecting both map to IDLE.
 */
private fun VpnConnectionState.defaultHealthState(): RuntimeHealthState = when (this) {
    VpnConnectionState.Disconnected -> RuntimeHealthState.IDLE
    VpnConnectionState.Connecting -> RuntimeHealthState.STARTING_CORE
    VpnConnectionState.Connected -> RuntimeHealthState.CONNECTED
    VpnConnectionState.Disconnecting -> RuntimeHealthState.IDLE
    VpnConnectionState.Failed -> RuntimeHealthState.FAILED
}

class ZalviFenService : VpnService() {

    /**
     * The established tun descriptor; startTunnel treats non-null as a tunnel already up, and
     * closeVpnInterface resets it to null.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * With ignoreUnknownKeys and explicitNulls = false, config and DNS override JSON from the
     * intent still decode when it has extra keys or omits nullable fields.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val mihomoRuntime by lazy { MihomoRuntime(applicationContext) }
    private val diagnosticsStore by lazy { VpnDiagnosticsStore(applicationContext) }
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Asks for an unrestricted network with internet access; its callback reports the network that
     * VPN traffic actually leaves through.
     */
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }
    /**
     * Each callback hands the current network to setUnderlyingNetworks so the system attributes
     * the VPN's connectivity to it; onLost passes null, which returns the VPN to following the
     * system default network.
     */
    private val defaultNetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onLost(network: Network) {
                setUnderlyingNetworks(null)
            }
        }
    }
    /**
     * stopping makes repeat stopTunnel calls no-ops, and failed suppresses its Disconnecting and
     * Disconnected broadcasts after failTunnel; startTunnel resets both.
     */
    private var stopping = false
    private var failed = false
    /**
     * Set from the latest start intent; it is null when the intent lacks a server name or config
     * JSON, and startTunnel reports that as a missing configuration.
     */
    private var pendingConfig: VpnRuntimeConfig? = null
    /**
     * Start of the current connect attempt, stamped into every health snapshot until the next
     * startTunnel.
     */
    private var healthStartedAtMillis: Long = System.currentTimeMillis()

    /**
     * Any intent other than ACTION_STOP counts as a start, including the null intent of a sticky
     * restart, which leaves pendingConfig null so that start fails as missing configuration.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopTunnel()
            else -> {
                pendingConfig = intent?.let(::runtimeConfig)
                startTunnel()
            }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        stopTunnel("VPN permission was revoked.")
    }

    /**
     * Sends Disconnected even when stopTunnel already did or when the last broadcast was Failed.
     */
    override fun onDestroy() {
        closeVpnInterface()
        broadcastStatus(VpnConnectionState.Disconnected, healthState = RuntimeHealthState.IDLE)
        super.onDestroy()
    }

    /**
     * Resets the flags and start time, then goes through these steps in order: enter the
     * foreground, check the config, establish tun, start Mihomo. Every failing step calls
     * failTunnel and then stopTunnel.
     */
    private fun startTunnel() {
        stopping = false
        failed = false
        healthStartedAtMillis = System.currentTimeMillis()
        broadcastStatus(VpnConnectionState.Connecting, healthState = RuntimeHealthState.STARTING_CORE)
        // This runs on every path before any check, so the service enters the foreground even when
        // the start fails right after.
        startForeground(NOTIFICATION_ID, buildNotification())
        // With a tunnel already up, this only reports Connected and returns, so the config from
        // the new intent is not applied to the running core.
        if (vpnInterface != null) {
            broadcastStatus(VpnConnectionState.Connected, healthState = RuntimeHealthState.CONNECTED)
            return
        }
        val runtimeConfig = pendingConfig
        if (runtimeConfig == null) {
            failTunnel(
                "VPN configuration is missing.",
                RuntimeHealthError.MANIFEST_CONFIG_FAILED,
                ConnectionFailureCategory.MANIFEST_CONFIG,
            )
            stopTunnel()
            return
        }
        // A blank payload, for example from an unreadable payload file, stops the start here.
        if (runtimeConfig.coreConfigPayload.isBlank()) {
            failTunnel(
                "Runtime config is missing.",
                RuntimeHealthError.MANIFEST_CONFIG_FAILED,
                ConnectionFailureCategory.MANIFEST_CONFIG,
            )
            stopTunnel()
            return
        }
        // vpnBuilder also registers the network callback on API 28+, so every failure after this
        // point relies on stopTunnel to unregister it.
        val builder = vpnBuilder(runtimeConfig)
        broadcastStatus(VpnConnectionState.Connecting, healthState = RuntimeHealthState.TUN_UP)
        // establish returns null when the app is not prepared as a VPN. If it throws, that failure
        // is reported with its message, and the null result then also goes through the check
        // below.
        vpnInterface = runCatching { builder.establish() }.getOrElse {
            failTunnel(
                it.message ?: "Android VPN interface could not be established.",
                RuntimeHealthError.TUN_NOT_VALIDATED,
                ConnectionFailureCategory.NODE_HANDSHAKE,
            )
            null
        }
        if (vpnInterface == null) {
            failTunnel(
                "Android VPN interface could not be established.",
                RuntimeHealthError.TUN_NOT_VALIDATED,
                ConnectionFailureCategory.NODE_HANDSHAKE,
            )
            stopTunnel()
            return
        }
        // An exception from start is classed as a rule-routing failure, while a false return is
        // classed as a node handshake failure.
        val started = runCatching {
            mihomoRuntime.start(
                runtimeConfig.config,
                runtimeConfig.setting,
                vpnInterface!!,
                runtimeConfig.coreConfigPayload,
                runtimeConfig.selector,
                runtimeConfig.controllerAddress,
                runtimeConfig.controllerSecret,
                runtimeConfig.routingMode,
                runtimeConfig.dnsProfile,
                runtimeConfig.dnsOverride,
                runtimeConfig.mihomoLogLevel,
            )
        }.getOrElse {
            failTunnel(
                it.message ?: "Mihomo runtime config could not be prepared.",
                RuntimeHealthError.RULE_ROUTING_FAILED,
                ConnectionFailureCategory.RULE_ROUTING,
            )
            stopTunnel()
            return
        }
        if (!started) {
            failTunnel(
                "Mihomo runtime could not be started.",
                RuntimeHealthError.NODE_HANDSHAKE_FAILED,
                ConnectionFailureCategory.NODE_HANDSHAKE,
            )
            stopTunnel()
            return
        }
        // On success the health state stays TUN_UP, not CONNECTED; only the already-up branch
        // reports CONNECTED.
        broadcastStatus(VpnConnectionState.Connected, healthState = RuntimeHealthState.TUN_UP)
    }

    /**
     * Stops in this order: announce Disconnecting, unregister the callback, stop Mihomo, drop the
     * config, leave the foreground, stopSelf, pause, close tun, announce Disconnected. The tun
     * descriptor is closed only after Mihomo has been told to stop.
     */
    private fun stopTunnel(message: String? = null) {
        if (stopping) return
        stopping = true
        if (!failed) {
            broadcastStatus(
                VpnConnectionState.Disconnecting,
                message,
                healthState = RuntimeHealthState.IDLE,
            )
        }
        unregisterDefaultNetworkCallback()
        mihomoRuntime.stop()
        pendingConfig = null
        // runCatching keeps a stopForeground failure from skipping the teardown steps that follow.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
        // Blocks the calling thread for 100 ms before closing the descriptor; from onStartCommand
        // or onRevoke that is the main thread. An interrupt is re-flagged rather than lost.
        try {
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        closeVpnInterface()
        if (!failed) {
            broadcastStatus(
                VpnConnectionState.Disconnected,
                message,
                healthState = RuntimeHealthState.IDLE,
            )
        }
    }

    /**
     * The session label falls back to the app name when serverName is blank; the IPv4 client
     * address gets a /30 prefix and the MTU is fixed at 1500.
     */
    private fun vpnBuilder(config: VpnRuntimeConfig): Builder {
        val builder = Builder()
            .setSession(config.serverName.ifBlank { getString(R.string.app_name) })
            .setMtu(1500)
            .addAddress(VpnRuntimeConstants.interfaceAddress.ipv4Client, 30)
        // Each "address/prefix" entry is split on "/", and entries without exactly one slash are
        // skipped. A non-numeric prefix makes toInt throw NumberFormatException.
        VpnRuntimeConstants.routedIpv4Cidrs.forEach { cidr ->
            val parts = cidr.split("/")
            if (parts.size == 2) {
                builder.addRoute(parts[0], parts[1].toInt())
            }
        }
        // The optional steps are wrapped in runCatching so that a rejected DNS server, IPv6
        // address or route leaves the rest of the builder intact.
        runCatching { builder.addDnsServer(VpnRuntimeConstants.interfaceAddress.ipv4Dns) }
        if (config.setting.ipv6Enabled) {
            runCatching { builder.addAddress(VpnRuntimeConstants.interfaceAddress.ipv6Client, 126) }
            // 2000::/3 is the global unicast IPv6 range; fc00::/18 is a slice of the fc00::/7
            // unique-local range.
            runCatching { builder.addRoute("2000::", 3) }
            runCatching { builder.addRoute("fc00::", 18) }
        }
        // Excludes this app's own package, so its sockets bypass the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
        // Registration only happens from API 28, the same level unregisterDefaultNetworkCallback
        // checks before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            registerDefaultNetworkCallback()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+, passing false makes the VPN's meteredness follow its underlying
            // networks.
            builder.setMetered(false)
        }
        return builder
    }

    /**
     * The callback stays active until it is unregistered; errors such as registering the same
     * callback twice are swallowed.
     */
    private fun registerDefaultNetworkCallback() {
        runCatching {
            connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
        }
    }

    private fun unregisterDefaultNetworkCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching {
            connectivity.unregisterNetworkCallback(defaultNetworkCallback)
        }
    }

    /**
     * An IOException on close is ignored and the field is cleared anyway, so the next start builds
     * a fresh interface.
     */
    private fun closeVpnInterface() {
        try {
            vpnInterface?.close()
        } catch (e: IOException) {
        }
        vpnInterface = null
    }

    /**
     * Each status is saved to diagnosticsStore and sent as a broadcast limited to this package.
     * The extra names and enum names must stay in step with toRuntimeStatus in VpnStatusMonitor,
     * which parses them with valueOf.
     */
    private fun broadcastStatus(
        state: VpnConnectionState,
        message: String? = null,
        healthState: RuntimeHealthState = state.defaultHealthState(),
        healthError: RuntimeHealthError = RuntimeHealthError.NONE,
        category: ConnectionFailureCategory = ConnectionFailureCategory.NONE,
    ) {
        val snapshot = RuntimeHealthSnapshot(
            state = healthState,
            error = healthError,
            category = category,
            startedAtMillis = healthStartedAtMillis,
            lastTransitionMillis = System.currentTimeMillis(),
        )
        diagnosticsStore.saveState(
            VpnRuntimeStatus(
                state = state,
                message = message,
                health = snapshot,
            ),
        )
        sendBroadcast(
                Intent(ACTION_STATUS)
                    .setPackage(packageName)
                    .putExtra(EXTRA_STATE, state.name)
                    .putExtra(EXTRA_MESSAGE, message)
                    .putExtra(EXTRA_HEALTH_STATE, snapshot.state.name)
                    .putExtra(EXTRA_HEALTH_ERROR, snapshot.error.name)
                    .putExtra(EXTRA_HEALTH_CATEGORY, snapshot.category.name)
                    .putExtra(EXTRA_HEALTH_STARTED_AT, snapshot.startedAtMillis)
                    .putExtra(EXTRA_HEALTH_TRANSITION_AT, snapshot.lastTransitionMillis),
            )
    }

    /**
     * failed is set before the broadcast, so the stopTunnel that follows sends no Disconnecting or
     * Disconnected and Failed remains the last status until onDestroy.
     */
    private fun failTunnel(
        message: String,
        healthError: RuntimeHealthError = RuntimeHealthError.FINAL_ERROR,
        category: ConnectionFailureCategory = ConnectionFailureCategory.NODE_HANDSHAKE,
    ) {
        failed = true
        diagnosticsStore.saveLastError(message)
        broadcastStatus(
            VpnConnectionState.Failed,
            message,
            healthState = RuntimeHealthState.FAILED,
            healthError = healthError,
            category = category,
        )
    }

    /**
     * Returns null when the server name or config JSON extra is missing. The config JSON decode is
     * not wrapped, so malformed JSON throws out of onStartCommand.
     */
    private fun runtimeConfig(intent: Intent): VpnRuntimeConfig? {
        val name = intent.getStringExtra(EXTRA_SERVER_NAME) ?: return null
        val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON) ?: return null
        val config = json.decodeFromString<JsonValue>(configJson)
        val setting = XraySetting(
            ipv6Enabled = intent.getBooleanExtra(EXTRA_IPV6_ENABLED, false),
            socketPort = intent.getIntExtra(EXTRA_SOCKET_PORT, 10808),
            trafficPort = intent.getIntExtra(EXTRA_TRAFFIC_PORT, 10809),
            serverName = name,
        )
        // The payload path extra takes priority over an inline payload extra.
        val payload = readPayloadExtra(
            intent,
            pathKey = EXTRA_CORE_CONFIG_PAYLOAD_PATH,
            directKey = EXTRA_CORE_CONFIG_PAYLOAD,
        )
        // Optional extras that are absent or unparseable fall back to defaults: the selector
        // becomes "Wahoo" when blank, routing becomes Rule, the DNS override is built empty, and
        // the log level is Error. runtime is always Mihomo.
        return VpnRuntimeConfig(
            serverName = name,
            config = config,
            setting = setting,
            runtime = VpnRuntime.Mihomo,
            coreConfigPayload = payload,
            selector = intent.getStringExtra(EXTRA_SELECTOR)?.takeIf { it.isNotBlank() }
                ?: "Wahoo",
            controllerAddress = intent.getStringExtra(EXTRA_CONTROLLER_ADDRESS).orEmpty(),
            controllerSecret = intent.getStringExtra(EXTRA_CONTROLLER_SECRET).orEmpty(),
            routingMode = intent.getStringExtra(EXTRA_ROUTING_MODE)
                ?.let { value -> runCatching { RoutingMode.valueOf(value) }.getOrNull() }
                ?: RoutingMode.Rule,
            dnsProfile = DnsProfile.fromWireName(intent.getStringExtra(EXTRA_DNS_PROFILE)),
            dnsOverride = intent.getStringExtra(EXTRA_DNS_OVERRIDE)
                ?.let { value -> runCatching { json.decodeFromString<DnsUserOverride>(value) }.getOrNull() }
                ?: DnsUserOverride(),
            mihomoLogLevel = intent.getStringExtra(EXTRA_MIHOMO_LOG_LEVEL)
                ?.let { value -> runCatching { MihomoLogLevel.valueOf(value) }.getOrNull() }
                ?: MihomoLogLevel.Error,
        )
    }

    /**
     * A non-blank path wins even when reading it fails: a missing file, a directory or a read
     * error gives "" without trying the direct extra, and startTunnel then rejects it as a missing
     * runtime config.
     */
    private fun readPayloadExtra(intent: Intent, pathKey: String, directKey: String): String {
        val path = intent.getStringExtra(pathKey)
        if (!path.isNullOrBlank()) {
            return runCatching {
                File(path).takeIf { it.isFile }?.readText().orEmpty()
            }.getOrDefault("")
        }
        return intent.getStringExtra(directKey).orEmpty()
    }

    private fun buildNotification(): Notification {
        ensureNotificationChannel()
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_text))
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Runs on every notification build; creating a channel with an existing id only updates its
     * name.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        const val ACTION_STOP = "com.zalvifen.v2ray.vpn.STOP"
        const val ACTION_STATUS = "com.zalvifen.v2ray.vpn.STATUS"
        const val EXTRA_STATE = "state"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_HEALTH_STATE = "health_state"
        const val EXTRA_HEALTH_ERROR = "health_error"
        const val EXTRA_HEALTH_CATEGORY = "health_category"
        const val EXTRA_HEALTH_STARTED_AT = "health_started_at"
        const val EXTRA_HEALTH_TRANSITION_AT = "health_transition_at"

        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "vpn"
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_CONFIG_JSON = "config_json"
        private const val EXTRA_RUNTIME = "runtime"
        private const val EXTRA_CORE_CONFIG_PAYLOAD = "core_config_payload"
        private const val EXTRA_CORE_CONFIG_PAYLOAD_PATH = "core_config_payload_path"
        private const val EXTRA_SELECTOR = "selector"
        private const val EXTRA_CONTROLLER_ADDRESS = "controller_address"
        private const val EXTRA_CONTROLLER_SECRET = "controller_secret"
        private const val EXTRA_ROUTING_MODE = "routing_mode"
        private const val EXTRA_DNS_PROFILE = "dns_profile"
        private const val EXTRA_DNS_OVERRIDE = "dns_override"
        private const val EXTRA_IPV6_ENABLED = "ipv6_enabled"
        private const val EXTRA_SOCKET_PORT = "socket_port"
        private const val EXTRA_TRAFFIC_PORT = "traffic_port"
        private const val EXTRA_MIHOMO_LOG_LEVEL = "mihomo_log_level"

        /**
         * Empties cacheDir/vpn-runtime and writes the payload to core-config.payload there, so
         * only the latest payload exists, and the intent carries its path rather than its text. A
         * later call overwrites that file before an earlier intent may have been read.
         */
        fun startIntent(context: Context, runtimeConfig: VpnRuntimeConfig): Intent {
            val payloadFile = File(
                File(context.cacheDir, "vpn-runtime").apply {
                    deleteRecursively()
                    mkdirs()
                },
                "core-config.payload",
            ).apply { writeText(runtimeConfig.coreConfigPayload) }
            return Intent(context, ZalviFenService::class.java)
                .putExtra(EXTRA_SERVER_NAME, runtimeConfig.serverName)
                .putExtra(
                    EXTRA_CONFIG_JSON,
                    Json.encodeToString(JsonElement.serializer(), runtimeConfig.config.toJsonElement()),
                )
                .putExtra(EXTRA_RUNTIME, runtimeConfig.runtime.name)
                .putExtra(EXTRA_CORE_CONFIG_PAYLOAD_PATH, payloadFile.absolutePath)
                .putExtra(EXTRA_SELECTOR, runtimeConfig.selector)
                .putExtra(EXTRA_CONTROLLER_ADDRESS, runtimeConfig.controllerAddress)
                .putExtra(EXTRA_CONTROLLER_SECRET, runtimeConfig.controllerSecret)
                .putExtra(EXTRA_ROUTING_MODE, runtimeConfig.routingMode.name)
                .putExtra(EXTRA_DNS_PROFILE, runtimeConfig.dnsProfile.wireName)
                .putExtra(
                    EXTRA_DNS_OVERRIDE,
                    Json.encodeToString(DnsUserOverride.serializer(), runtimeConfig.dnsOverride),
                )
                .putExtra(EXTRA_IPV6_ENABLED, runtimeConfig.setting.ipv6Enabled)
                .putExtra(EXTRA_SOCKET_PORT, runtimeConfig.setting.socketPort)
                .putExtra(EXTRA_TRAFFIC_PORT, runtimeConfig.setting.trafficPort)
                .putExtra(EXTRA_MIHOMO_LOG_LEVEL, runtimeConfig.mihomoLogLevel.name)
        }

        /**
         * Carries only ACTION_STOP, which onStartCommand routes to stopTunnel.
         */
        fun stopIntent(context: Context): Intent {
            return Intent(context, ZalviFenService::class.java)
                .setAction(ACTION_STOP)
        }
    }
}
