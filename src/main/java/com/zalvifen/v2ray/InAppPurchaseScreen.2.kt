package com.zalvifen.v2ray

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvifen.v2ray.api.RmbPaymentPlan
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.billing.ActiveSubscription
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import com.zalvifen.v2ray.billing.SubscriptionProduct

// Small state readers and writers for the purchase screen, plus the click and callback
// handlers that start a purchase, open Google Play, open a URL or report an error.
private fun readProducts(state: MutableState<List<SubscriptionProduct>>): List<SubscriptionProduct> {
    return state.value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

private fun readActiveSubscription(state: MutableState<ActiveSubscription?>): ActiveSubscription? {
    return state.value
}

private fun readPaymentPlans(state: MutableState<List<RmbPaymentPlan>>): List<RmbPaymentPlan> {
    return state.value
}

private fun readStatusText(state: MutableState<String>): String {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProcessing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPurchaseError(state: MutableState<String>): String {
    return state.value
}

private fun readPaymentMode(state: MutableState<PurchasePaymentMode>): PurchasePaymentMode {
    return state.value
}

private fun manageSubscriptionClick(context: Context, activeSubscription: MutableState<ActiveSubscription?>) {
    // With no active subscription, null is passed as the product id.
    openGooglePlaySubscription(context, activeSubscription.value?.productId)
}

private fun startPurchase(
    activity: Activity?,
    user: UserInfo?,
    language: AppLanguage,
    onError: (String) -> Unit,
    processing: MutableState<Boolean>,
    selectedProduct: SubscriptionProduct?,
    billingManager: InAppPurchaseManager
) {
    val obfuscatedAccountId = user?.uuid
    // A missing activity or a null or blank user uuid reports an error without touching the
    // processing flag.
    if (activity == null || obfuscatedAccountId.isNullOrBlank()) {
        onError(
            localized(
                language, "Google Play purchase is not available right now.",
                "Google Play 购买暂不可用。", "Google Play 購買暫不可用。"
            )
        )
        return
    }
    // With no product selected the click does nothing, and processing is never set.
    val product = selectedProduct ?: return
    // Processing stays true when the launch succeeds and is cleared only by the error path below
    // or by the onOpenUrl and onError handlers.
    processing.value = true
    // A non-null result is an error message from the billing flow
    billingManager.launchPurchase(activity, product, obfuscatedAccountId)?.let { error ->
        onError(
            localizedAppMessage(
                language, error, "Could not start Google Play purchase.",
                "无法打开 Google Play 购买。", "無法開啟 Google Play 購買。"
            )
        )
        processing.value = false
    }
}

private fun onOpenUrl(context: Context, processing: MutableState<Boolean>, url: String) {
    // The flag is cleared before the URL opens, so the screen is not left busy.
    processing.value = false
    openUrl(context, url)
}

private fun onError(onError: (String) -> Unit, processing: MutableState<Boolean>, message: String) {
    processing.value = false
    onError(message)
}
