/*
 * Classifies a possibly null UserInfo into an AccountAccessState by checking, in order, absence,
 * expiry, the status and traffic cap, a negative status, then usergroup tier. The remaining
 * extensions turn that state into localized labels for subscription, renew and connect actions,
 * plus a message explaining why connecting is blocked.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.UserInfo

fun UserInfo?.accountAccessState(nowSeconds: Long = System.currentTimeMillis() / 1000): AccountAccessState {
    if (this == null) return AccountAccessState.Missing
    // A non-positive expireTime counts as expired, and so does equality with nowSeconds, e.g.
    // expireTime 1000 at now 1000.
    val expired = expireTime <= 0L || expireTime <= nowSeconds
    if (expired) {
        return if (usergroup <= 0) AccountAccessState.ExpiredTrial else AccountAccessState.ExpiredPaid
    }
    // Runs after the expiry check, so an expired account that is also over its cap still reports
    // expiry. A dataPlan of 0 skips the cap check; dataPlan 100 with 100 used gives OverLimit.
    if (status == 0 || (dataPlan > 0L && usedTrafficBytes >= dataPlan)) return AccountAccessState.OverLimit
    // Status 0 was caught above, so only negative values land here.
    if (status < 0) return AccountAccessState.Disabled
    return when {
        usergroup <= 0 -> AccountAccessState.ActiveTrial
        usergroup == 1 -> AccountAccessState.ActivePaid
        else -> AccountAccessState.ActiveSuper
    }
}

/**
 * Uses the same trial rule as accountAccessState; null is not trial.
 */
fun UserInfo?.isTrialUserGroup(): Boolean = this != null && usergroup <= 0

fun AccountAccessState.subscriptionStatusLabel(language: AppLanguage): String = when (this) {
    AccountAccessState.ActiveTrial -> language.localized("Trial active", "试用中", "試用中")
    AccountAccessState.ActivePaid, AccountAccessState.ActiveSuper -> language.localized("Service active", "服务有效", "服務有效")
    AccountAccessState.ExpiredTrial -> language.localized("Trial expired", "试用已过期", "試用已過期")
    AccountAccessState.ExpiredPaid -> language.localized("Service date expired", "服务日期已过期", "服務日期已過期")
    AccountAccessState.OverLimit -> language.localized("Data limit reached", "流量已用尽", "流量已用盡")
    AccountAccessState.Disabled -> language.localized("Account disabled", "账号已停用", "帳戶已停用")
    AccountAccessState.Missing -> language.localized("Refresh account", "刷新账户", "重新整理帳戶")
}

fun AccountAccessState.renewActionLabel(language: AppLanguage): String = when (this) {
    AccountAccessState.ExpiredPaid -> language.localized("Renew", "续费", "續費")
    AccountAccessState.ExpiredTrial -> language.localized("Renew", "续费", "續費")
    else -> language.text(UiTextKey.Subscription)
}

fun AccountAccessState.connectActionLabel(language: AppLanguage): String = when (this) {
    AccountAccessState.ExpiredPaid, AccountAccessState.ExpiredTrial ->
        language.localized("Renew to connect", "续费后连接", "續費後連線")
    AccountAccessState.OverLimit ->
        language.localized("Contact support", "联系客服", "聯絡客服")
    else -> language.text(UiTextKey.TapToConnect)
}

/**
 * Returns text for exactly the states whose blocksConnect is true, and null otherwise.
 */
fun AccountAccessState.connectBlockedMessage(language: AppLanguage): String? = when (this) {
    AccountAccessState.ExpiredPaid, AccountAccessState.ExpiredTrial ->
        language.localized("Service date has expired. Please renew and try again.", "服务日期已过期，请续费后再试。", "服務日期已過期，請續費後再試。")
    AccountAccessState.OverLimit ->
        language.localized("Data limit exceeded. Please contact support.", "流量已超出，请联系客服。", "流量已超出，請聯絡客服。")
    AccountAccessState.Disabled ->
        language.localized("Account disabled. Please contact support.", "账号已停用，请联系客服。", "帳戶已停用，請聯絡客服。")
    else -> null
}
