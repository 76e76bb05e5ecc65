/*
 * Shows the signed-in account from MainUiState as three SettingsGroup blocks: account details,
 * actions, and the local reset row. All text follows the app language. expirationLabel and
 * formatBytes turn raw account fields into display text. The action rows only forward clicks to
 * the callbacks passed in, so the screen holds no state of its own and renders the same for the
 * same state.
 */
package com.zalvifen.v2ray

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zalvifen.v2ray.api.UserInfo
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The User tab: e-mail, service state, expiry and traffic of the signed-in account, with refresh,
 * purchase, bills and a reset of the account data kept on this device.
 */
@Composable
internal fun UserScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onOpenPurchase: () -> Unit,
    onOpenBills: () -> Unit,
    onResetLocalAccountData: () -> Unit,
) {
    val language = state.appSettings.appLanguage
    val user = state.user
    // Computed once and used by both the Status row and the renew row's label, so the two always
    // agree.
    val access = user.accountAccessState()
    // Its expired flag also picks the error colour for the Expiration row below.
    val expiration = user.expirationLabel(language)
    val tint = MaterialTheme.colorScheme.primary
    SettingsPage {
        SettingsGroup(language.text(UiTextKey.Account)) {
            // A blank e-mail shows "-", the same as having no user.
            InfoRow(language.text(UiTextKey.Email), user?.email?.ifBlank { null } ?: "-", Icons.Rounded.Email, tint)
            InfoRow(language.text(UiTextKey.Status), access.subscriptionStatusLabel(language), Icons.Rounded.Verified, tint)
            InfoRow(
                language.text(UiTextKey.Expiration),
                expiration.text,
                Icons.Rounded.Event,
                if (expiration.expired) MaterialTheme.colorScheme.error else tint,
            )
            InfoRow(
                language.localized("Traffic", "流量", "流量"),
                user?.let {
                    // Zero or a negative dataPlan means no cap; e.g. usedTrafficBytes 1536 with
                    // dataPlan 0 shows "1.50 KB / Unlimited".
                    val plan = if (it.dataPlan > 0) formatBytes(it.dataPlan) else language.localized("Unlimited", "不限", "不限")
                    "${formatBytes(it.usedTrafficBytes)} / $plan"
                } ?: "-",
                Icons.Rounded.DataUsage,
                tint,
            )
        }
        SettingsGroup {
            // Action rows pass an empty value string and the click callback as the last argument.
            InfoRow(language.text(UiTextKey.Refresh), "", Icons.Rounded.Refresh, tint, onRefresh)
            // The label depends on the access state, so this row's wording changes with the
            // account's state while still calling onOpenPurchase.
            InfoRow(access.renewActionLabel(language), "", Icons.Rounded.ShoppingCart, tint, onOpenPurchase)
            InfoRow(language.localized("Bills", "账单", "帳單"), "", Icons.AutoMirrored.Rounded.ReceiptLong, tint, onOpenBills)
        }
        SettingsGroup { ResetLocalAccountDataRow(language, onResetLocalAccountData) }
    }
}

/**
 * The row that clears the account data kept on this device (User and Settings tabs).
 */
@Composable
internal fun ResetLocalAccountDataRow(language: AppLanguage, onClick: () -> Unit) {
    InfoRow(
        language.localized("Reset local account data", "重置本机账户数据", "重設本機帳戶資料"),
        "",
        Icons.Rounded.DeleteSweep,
        MaterialTheme.colorScheme.primary,
        onClick,
    )
}

/**
 * The expiry date in the app language; "-" and expired for a non-positive expireTime, "-" with no
 * user.
 */
internal fun UserInfo?.expirationLabel(language: AppLanguage): ExpirationLabel {
    if (this == null) return ExpirationLabel("-", expired = false)
    if (expireTime <= 0L) return ExpirationLabel("-", expired = true)
    // The date format uses the app language's tag, not the device locale.
    val format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(language.requestLanguageTag()))
    // expireTime is in seconds, hence the multiplication by 1000 for Date's milliseconds. Expired
    // comes from isSubscriptionActive, not from comparing the date with the current time.
    return ExpirationLabel(format.format(Date(expireTime * 1_000)), expired = !isSubscriptionActive)
}

/**
 * Bytes in binary units with two decimals, e.g. 1536 gives "1.50 KB".
 */
internal fun formatBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.coerceAtLeast(0L).toDouble()
    var unit = 0
    // Stops at TB, so 5 × 1024⁵ bytes prints as "5120.00 TB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Values under 1024 print as whole bytes without decimals, and negatives print as "0 B".
    // Locale.US keeps the decimal point a dot in every app language.
    return if (unit == 0) "${bytes.coerceAtLeast(0L)} B" else String.format(Locale.US, "%.2f %s", value, units[unit])
}
