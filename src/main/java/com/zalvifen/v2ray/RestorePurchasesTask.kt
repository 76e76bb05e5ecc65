/*
 * Restores in-app purchases through InAppPurchaseManager and reports the outcome as a localized
 * message via MainViewModel.showLoginMessage. On success the text depends on the restored count,
 * and the home screen is then refreshed. On failure the exception's own message is shown, with a
 * localized fallback when that message is null. The language comes from the UI state at the moment
 * each message is built.
 */
package com.zalvifen.v2ray

import androidx.compose.runtime.State
import com.zalvifen.v2ray.billing.InAppPurchaseManager

internal class RestorePurchasesTask(
    private val purchaseManager: InAppPurchaseManager,
    private val viewModel: MainViewModel,
    private val state: State<MainUiState>
) {
    suspend fun run() {
            // runCatching catches every Throwable, including cancellation, so a cancelled restore
            // also takes the failure path.
            runCatching { purchaseManager.restorePurchases() }
                .onSuccess { restoredCount ->
                    viewModel.showLoginMessage(
                        if (restoredCount > 0) {
                            // Any positive count, e.g. 1 or 3, gives this text; 0 gives the
                            // not-found text below.
                            state.value.appSettings.appLanguage.localized("Purchases restored.", "购买记录已恢复。", "購買記錄已恢復。")
                        } else {
                            state.value.appSettings.appLanguage.localized(
                                "No active Google Play purchase found.",
                                "未找到有效的 Google Play 购买记录。",
                                "未找到有效的 Google Play 購買記錄。"
                            )
                        }
                    )
                    // Runs on every successful restore, even when zero purchases were found.
                    viewModel.refreshHome()
                }
                .onFailure { throwable ->
                    viewModel.showLoginMessage(
                        throwable.message ?: state.value.appSettings.appLanguage.localized("Restore failed.", "恢复购买失败。", "恢復購買失敗。")
                    )
                }
    }
}
