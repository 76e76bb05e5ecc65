package com.zalvifen.v2ray

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zalvifen.v2ray.api.AppVersionPolicy

@Composable
private fun SideloadUpdateReadyDialog(
    language: AppLanguage,
    policy: AppVersionPolicy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Fall back to the version code when the version name is blank.
    val version = policy.latestVersionName?.takeIf { it.isNotBlank() } ?: policy.latestVersionCode.toString()
    // Tapping outside or pressing back calls the same onDismiss as Cancel, so every way out of the
    // dialog is handled alike.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // localized takes English, Simplified Chinese and Traditional Chinese text in that
                // order, so all three must stay in step.
                Text(language.localized("Update Now", "立即更新", "立即更新"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel reuses the shared UiTextKey string instead of inline translations.
                Text(language.text(UiTextKey.Cancel))
            }
        },
        title = { Text(language.localized("Update ready", "更新已准备好", "更新已準備好")) },
        text = {
            Text(
                language.localized(
                    "Wahoo VPN $version has downloaded in the background. Update now?",
                    "Wahoo VPN $version 已在后台下载完成。是否立即更新？",
                    "Wahoo VPN $version 已在背景下載完成。是否立即更新？",
                ),
            )
        },
    )
}

/**
 * Unlike the sideload dialog, this one only points the user to Google Play.
 */
@Composable
private fun StoreUpdateAvailableDialog(
    language: AppLanguage,
    policy: AppVersionPolicy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Fall back to the version code when the version name is blank.
    val version = policy.latestVersionName?.takeIf { it.isNotBlank() } ?: policy.latestVersionCode.toString()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { storeUpdateConfirmButton(onConfirm, language) },
        dismissButton = { storeUpdateCancelButton(onDismiss, language) },
        title = { Text(language.localized("Update available", "有新版本可用", "有新版本可用")) },
        text = {
            Text(
                language.localized(
                    "Wahoo VPN $version is available on Google Play. Go to the store to update.",
                    "Wahoo VPN $version 已在 Google Play 发布。请前往商店更新。",
                    "Wahoo VPN $version 已在 Google Play 發布。請前往商店更新。",
                ),
            )
        },
    )
}
