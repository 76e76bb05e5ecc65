/*
 * Turns app-internal status broadcasts on the "com.zalvifen.v2ray.vpn.STATUS" action into a cold
 * Flow of VpnRuntimeStatus values. Each collector registers its own receiver, which parses the
 * intent extras and pushes the result into the flow, and ending the collection unregisters that
 * receiver. The extra names read here must match the ones ZalviFenService.broadcastStatus writes.
 */
package com.zalvifen.v2ray.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class VpnStatusMonitor(private val context: Context) {
    fun statuses(): Flow<VpnRuntimeStatus> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // trySend does not suspend inside the receiver callback, and an intent that fails
                // to parse sends nothing.
                intent?.toRuntimeStatus()?.let { trySend(it) }
            }
        }
        val filter = IntentFilter("com.zalvifen.v2ray.vpn.STATUS")
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        awaitClose { context.unregisterReceiver(receiver) }
    }
}

// Unknown connection states drop the broadcast; unknown health values fall back to defaults.
private fun Intent.toRuntimeStatus(): VpnRuntimeStatus? {
    val state = getStringExtra("state")
        ?.let { runCatching { VpnConnectionState.valueOf(it) }.getOrNull() }
        ?: return null
    val message = getStringExtra("message")
    // A health snapshot is built only when health_state is present, and timestamps that are absent
    // default to the time of parsing.
    val health = getStringExtra("health_state")?.let { encodedState ->
        RuntimeHealthSnapshot(
            runCatching { RuntimeHealthState.valueOf(encodedState) }.getOrDefault(RuntimeHealthState.IDLE),
            getStringExtra("health_error")
                ?.let { runCatching { RuntimeHealthError.valueOf(it) }.getOrNull() }
                ?: RuntimeHealthError.NONE,
            getStringExtra("health_category")
                ?.let { runCatching { ConnectionFailureCategory.valueOf(it) }.getOrNull() }
                ?: ConnectionFailureCategory.NONE,
            getLongExtra("health_started_at", System.currentTimeMillis()),
            getLongExtra("health_transition_at", System.currentTimeMillis()),
        )
    }
    return VpnRuntimeStatus(state, message, health)
}
