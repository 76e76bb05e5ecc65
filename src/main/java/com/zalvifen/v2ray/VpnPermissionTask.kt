/*
 * Starts the VPN once MainViewModel confirms starting is allowed and the permission step is
 * settled. When prepareVpnIntent returns an intent, the activity launcher shows it, and this task
 * does not toggle the VPN in that branch. With no intent, toggleVpn runs directly. Other failures
 * become a fixed localized message.
 */
package com.zalvifen.v2ray

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal class VpnPermissionTask(
    private val viewModel: MainViewModel,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val state: State<MainUiState>
) {
    suspend fun run() {
            // When starting is not allowed, this returns; ensureVpnStartAllowed has already shown why.
            if (!viewModel.ensureVpnStartAllowed()) return
            runCatching {
                // Preparing, launching and toggling all sit inside runCatching, so any exception
                // from them reaches getOrElse.
                val intent = viewModel.prepareVpnIntent()
                if (intent != null) {
                    launcher.launch(intent)
                } else {
                    viewModel.toggleVpn()
                }
            }.getOrElse {
                // Cancellation must propagate to the coroutine
                if (it is CancellationException) throw it
                // The exception's own message is not shown; every non-cancellation failure gets
                // this same text.
                viewModel.showLoginMessage(
                    state.value.appSettings.appLanguage.localized("Could not open VPN permission.", "无法打开 VPN 授权。", "無法開啟 VPN 授權。")
                )
            }
    }
}
