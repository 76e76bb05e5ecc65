package com.zalvifen.v2ray

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.RmbPaymentPlan
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.billing.ActiveSubscription
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import com.zalvifen.v2ray.billing.SubscriptionProduct

// Purchase screen: loads Google Play products or RMB plans and shows the matching payment card.
@Composable
fun InAppPurchaseScreen(
    user: UserInfo?,
    language: AppLanguage,
    purchaseManager: InAppPurchaseManager,
    activity: Activity?,
    purchaseEvent: InAppPurchaseEvent?,
    preferRmbPayment: Boolean,
    onLoadRmbPaymentPlans: suspend () -> Result<List<RmbPaymentPlan>>,
    onCreateAlphaPayCheckout: suspend (String, String, String) -> Result<String>,
    onMessage: (String) -> Unit
) {
    val products = remember { mutableStateOf<List<SubscriptionProduct>>(emptyList()) }
    val selectedProductId = remember { mutableStateOf<String?>(null) }
    val activeSubscription = remember { mutableStateOf<ActiveSubscription?>(null) }
    val rmbPlans = remember { mutableStateOf<List<RmbPaymentPlan>>(emptyList()) }
    val selectedRmbSku = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val purchasing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on preferRmbPayment, so a change to that flag rebuilds this state and discards any
    // mode switch made by the loading effects below.
    val paymentMode = remember(preferRmbPayment) {
        mutableStateOf(if (preferRmbPayment) PurchasePaymentMode.Rmb else PurchasePaymentMode.GooglePlay)
    }
    val context = LocalContext.current

    // Keyed only on purchaseManager, so the Google Play products are reloaded only when the
    // manager instance changes.
    LaunchedEffect(purchaseManager) {
        // This path never sets loading to false. It stays true until the RMB effect finishes
        // loading plans.
        if (preferRmbPayment) {
            message.value = localized(language, "RMB payment", "人民币支付", "人民幣支付")
            products.value = emptyList()
            paymentMode.value = PurchasePaymentMode.Rmb
            return@LaunchedEffect
        }
        loading.value = true
        message.value = null
        runCatching {
            purchaseManager.subscriptionProducts() to purchaseManager.activeSubscription()
        }.onSuccess { (loadedProducts, subscription) ->
            activeSubscription.value = subscription
            products.value = loadedProducts
            // Prefer the yearly product as the initial selection.
            selectedProductId.value = loadedProducts.firstOrNull { it.billingPeriod == "yearly" }
                ?.productId ?: loadedProducts.firstOrNull()?.productId
            paymentMode.value = PurchasePaymentMode.GooglePlay
        }.onFailure {
            products.value = emptyList()
            // Falling back to RMB mode changes paymentMode, which starts the effect below and
            // loads RMB plans instead of leaving an empty Google Play card.
            paymentMode.value = PurchasePaymentMode.Rmb
            message.value = localizedAppMessage(
                language,
                it.message,
                "Google Play subscription is not available.",
                "Google Play 服务暂不可用。",
                "Google Play 服務暫不可用。"
            )
        }
        loading.value = false
    }

    // Restarts whenever the mode changes. It does nothing in Google Play mode, so RMB plans are
    // fetched only once the screen is actually in RMB mode.
    LaunchedEffect(paymentMode.value) {
        if (paymentMode.value != PurchasePaymentMode.Rmb) {
            return@LaunchedEffect
        }
        // A non-empty list is kept as a cache and is not reloaded when the mode toggles. An empty
        // or failed load leaves the list empty, so the next entry into RMB mode fetches again.
        if (rmbPlans.value.isNotEmpty()) {
            return@LaunchedEffect
        }
        loading.value = true
        onLoadRmbPaymentPlans()
            .onSuccess {
                rmbPlans.value = it
                // The default is the first plan of at least 12 months, otherwise the first plan.
                // For example, months [1, 3, 12, 24] selects the 12-month plan and [1, 3] selects
                // the 1-month plan.
                selectedRmbSku.value = it.firstOrNull { plan -> plan.month >= 12 }?.sku ?: it.firstOrNull()?.sku
                if (it.isEmpty()) {
                    message.value = localized(
                        language,
                        "RMB payment plans are not available right now.",
                        "人民币支付套餐暂不可用。",
                        "人民幣支付方案暫不可用。"
                    )
                }
            }
            .onFailure {
                rmbPlans.value = emptyList()
                selectedRmbSku.value = null
                message.value = localizedAppMessage(
                    language,
                    it.message,
                    "RMB payment plans are not available right now.",
                    "人民币支付套餐暂不可用。",
                    "人民幣支付方案暫不可用。"
                )
            }
        loading.value = false
    }

    // Any non-null event ends the in-progress state, whatever its outcome. The same event instance
    // does not run this again.
    LaunchedEffect(purchaseEvent) {
        if (purchaseEvent != null) {
            purchasing.value = false
        }
    }

    // If the selected id is missing from the current list, the first product is used. The result
    // is null only when the list is empty.
    val product = products.value.firstOrNull {
        it.productId == selectedProductId.value
    } ?: products.value.firstOrNull()
    val rmbPlan = rmbPlans.value.firstOrNull { it.sku == selectedRmbSku.value }
        ?: rmbPlans.value.firstOrNull()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = PurchaseContentMaxWidth)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (paymentMode.value == PurchasePaymentMode.GooglePlay) {
                PremiumPlanCard(
                    products = products.value,
                    product = product,
                    activeSubscription = activeSubscription.value,
                    language = language,
                    loading = loading.value,
                    purchasing = purchasing.value,
                    onSelect = { selectedProductId.value = it.productId },
                    onManage = { context.openManageSubscription(activeSubscription) },
                    onPurchase = {
                        startPurchase(
                            activity = activity,
                            info = user,
                            onMessage = onMessage,
                            language = language,
                            product = product,
                            manager = purchaseManager,
                            purchasing = purchasing
                        )
                    }
                )
            } else {
                RmbPaymentCard(
                    rmbPlans = rmbPlans.value,
                    selectedRmbPlan = rmbPlan,
                    language = language,
                    loading = loading.value,
                    purchasing = purchasing.value,
                    message = message.value,
                    onSelectRmbPlan = { selectedRmbSku.value = it.sku },
                    onCreateAlphaPayCheckout = onCreateAlphaPayCheckout,
                    onOpenCheckout = { url ->
                        openRmbCheckout(context, purchasing, url)
                    },
                    onMessage = { errorMessage ->
                        notifyRmbMessage(onMessage, purchasing, errorMessage)
                    },
                    onPurchasingChanged = { purchasing.value = it }
                )
            }
            PurchaseLinks(context = context, language = language)
            // In RMB mode the message is passed to RmbPaymentCard instead, so it is never shown
            // twice.
            val panelMessage = message.value.takeIf { paymentMode.value == PurchasePaymentMode.GooglePlay }
            if (panelMessage != null) {
                Text(
                    text = panelMessage,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

/**
 * Caps the content width so that the cards don't stretch across wide screens.
 */
private val PurchaseContentMaxWidth = 720.dp
private const val RMB_PAYMENT_RETURN_URL = "wahooez://payment-status"
