/*
 * Builds the subscription purchase screen, which offers either Google Play subscriptions or
 * RMB-priced plans paid through an external checkout. InAppPurchaseScreen keeps all of its state
 * in remembered MutableState values. One effect loads Google Play products and the active
 * subscription, and switches to RMB mode if that load fails. A second effect loads RMB plans the
 * first time the mode becomes RMB, and a third clears the purchasing flag when a purchase event
 * arrives. The mode decides whether PremiumPlanCard or RmbPaymentCard is drawn, and both cards
 * report back through small helpers that set or clear the shared purchasing flag.
 */
package com.zalvifen.v2ray

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvifen.v2ray.api.RmbPaymentPlan
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.billing.ActiveSubscription
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import com.zalvifen.v2ray.billing.SubscriptionProduct
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The product list is empty until the Google Play effect succeeds, and is reset to empty on
    // failure or when RMB payment is preferred.
    val products = remember { mutableStateOf<List<SubscriptionProduct>>(emptyList()) }
    // Holds only the id, so a product list reloaded later still resolves the selection by id. An
    // id that no longer matches falls back to the first product below.
    val selectedProductId = remember { mutableStateOf<String?>(null) }
    // A non-null value turns the card's main button into a manage button instead of a purchase
    // button.
    val activeSubscription = remember { mutableStateOf<ActiveSubscription?>(null) }
    val rmbPlans = remember { mutableStateOf<List<RmbPaymentPlan>>(emptyList()) }
    // Stores the SKU rather than the plan object; an unknown SKU falls back to the first plan, the
    // same way products do.
    val selectedRmbSku = remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows before either effect has run. It is shared by the Google
    // Play load and the RMB plan load, and each of them clears it when it finishes.
    val loading = remember { mutableStateOf(true) }
    // Set true when a Google Play or RMB payment starts. It is cleared by a purchase event, a
    // launch error, a started payment URL or a failed payment.
    val purchasing = remember { mutableStateOf(false) }
    // Holds the status or error text. Google Play mode shows it under the links, while RMB mode
    // passes it to the RMB card as that card's subtitle.
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on preferRmbPayment, so changing that flag builds a fresh state with the matching
    // initial mode. The effects below may still switch the mode at runtime.
    val paymentMode = remember(preferRmbPayment) {
        mutableStateOf(if (preferRmbPayment) PurchasePaymentMode.Rmb else PurchasePaymentMode.GooglePlay)
    }
    val context = LocalContext.current

    // Runs once per purchaseManager instance. When RMB is preferred it skips Google Play entirely
    // and leaves loading true; the RMB plan effect, triggered by the mode, clears it.
    LaunchedEffect(purchaseManager) {
        if (preferRmbPayment) {
            // In RMB mode this text is the card subtitle rather than an error line, because the
            // panel message below is shown only in Google Play mode.
            message.value = language.localized("RMB payment", "人民币支付", "人民幣支付")
            products.value = emptyList()
            paymentMode.value = PurchasePaymentMode.Rmb
            return@LaunchedEffect
        }
        // Resets loading and message before the fetch, in case the effect re-runs for a new
        // manager.
        loading.value = true
        message.value = null
        // Both suspend calls sit in one runCatching, so a failure in either the product query or
        // the subscription query sends the screen to RMB mode.
        runCatching {
            purchaseManager.subscriptionProducts() to purchaseManager.activeSubscription()
        }.onSuccess { (loadedProducts, subscription) ->
            activeSubscription.value = subscription
            // Example: for products [monthly, yearly], the yearly one is preselected. With no
            // yearly product the first is chosen, and an empty list leaves the selection null.
            products.value = loadedProducts
            // Prefer the yearly product as the initial selection.
            selectedProductId.value = loadedProducts.firstOrNull { it.billingPeriod == "yearly" }
                ?.productId ?: loadedProducts.firstOrNull()?.productId
            // Set explicitly so a successful reload returns the screen to Google Play mode even if
            // it had fallen back to RMB earlier.
            paymentMode.value = PurchasePaymentMode.GooglePlay
        }.onFailure {
            products.value = emptyList()
            // Switching the mode here is what starts the RMB plan effect; no separate call is
            // made.
            paymentMode.value = PurchasePaymentMode.Rmb
            message.value = language.localizedAppMessage(
                it.message,
                "Google Play subscription is not available.",
                "Google Play 服务暂不可用。",
                "Google Play 服務暫不可用。"
            )
        }
        // Runs on both the success and failure paths, after the mode has already been set.
        loading.value = false
    }

    // Re-runs on every mode change but only loads in RMB mode.
    LaunchedEffect(paymentMode.value) {
        if (paymentMode.value != PurchasePaymentMode.Rmb) {
            return@LaunchedEffect
        }
        // Plans are fetched once. A later return to RMB mode reuses them, while an empty or failed
        // result leaves the list empty so the next switch tries again.
        if (rmbPlans.value.isNotEmpty()) {
            return@LaunchedEffect
        }
        loading.value = true
        onLoadRmbPaymentPlans()
            .onSuccess {
                rmbPlans.value = it
                // Prefers the first plan of twelve months or more. Example: months [1, 3, 12, 24]
                // selects the 12-month plan; months [1, 3] falls back to the 1-month plan; an
                // empty list gives null.
                selectedRmbSku.value = it.firstOrNull { plan -> plan.month >= 12 }?.sku ?: it.firstOrNull()?.sku
                // An empty but successful result is reported with the same text as a failure, and
                // the card then shows this text as its subtitle.
                if (it.isEmpty()) {
                    message.value = language.localized(
                        "RMB payment plans are not available right now.",
                        "人民币支付套餐暂不可用。",
                        "人民幣支付方案暫不可用。"
                    )
                }
            }
            .onFailure {
                // Clearing both values disables the Pay button, since RmbPaymentCard enables it
                // only with a selected plan.
                rmbPlans.value = emptyList()
                selectedRmbSku.value = null
                message.value = language.localizedAppMessage(
                    it.message,
                    "RMB payment plans are not available right now.",
                    "人民币支付套餐暂不可用。",
                    "人民幣支付方案暫不可用。"
                )
            }
        loading.value = false
    }

    // Keyed on the event object, so each new non-null event ends the processing state that
    // startPurchase left set after a successful launch. A null event leaves the flag as it is.
    LaunchedEffect(purchaseEvent) {
        if (purchaseEvent != null) {
            purchasing.value = false
        }
    }

    // Falls back to the first product when nothing is selected or the id is stale, so a non-empty
    // list always yields a product.
    val product = products.value.firstOrNull {
        it.productId == selectedProductId.value
    } ?: products.value.firstOrNull()
    // Follows the same fallback rule for RMB plans; this is null only when no plans are loaded.
    val rmbPlan = rmbPlans.value.firstOrNull { it.sku == selectedRmbSku.value }
        ?: rmbPlans.value.firstOrNull()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Caps the content at PurchaseContentMaxWidth on wide screens while filling narrower ones.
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
                    selectedProduct = product,
                    activeSubscription = activeSubscription.value,
                    language = language,
                    loading = loading.value,
                    purchasing = purchasing.value,
                    onSelectProduct = { selectedProductId.value = it.productId },
                    onManageSubscription = { manageSubscriptionClick(context, activeSubscription) },
                    onSubscribe = {
                        startPurchase(
                            activity = activity,
                            user = user,
                            onError = onMessage,
                            language = language,
                            selectedProduct = product,
                            billingManager = purchaseManager,
                            processing = purchasing
                        )
                    }
                )
            } else {
                RmbPaymentCard(
                    rmbPlans = rmbPlans.value,
                    selectedPlan = rmbPlan,
                    language = language,
                    isRmbLoading = loading.value,
                    isPurchasing = purchasing.value,
                    rmbError = message.value,
                    onSelectPlan = { selectedRmbSku.value = it.sku },
                    onCreateAlphaPayCheckout = onCreateAlphaPayCheckout,
                    onPaymentStarted = { url ->
                        onOpenUrl(context, purchasing, url)
                    },
                    onPaymentFailed = { errorMessage ->
                        onError(onMessage, purchasing, errorMessage)
                    },
                    onPurchasingChange = { purchasing.value = it }
                )
            }
            // Shown in both modes, below whichever card is drawn.
            PurchaseLinks(context = context, language = language)
            // Suppressed in RMB mode because RmbPaymentCard already shows the same message as its
            // subtitle.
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
            // Drawn below both cards while either load runs. In RMB mode this appears in addition
            // to the card's own linear bar.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

// Small state readers and writers for the purchase screen, plus the click and callback
// handlers that start a purchase, open Google Play, open a URL or report an error.
private fun readProducts(state: MutableState<List<SubscriptionProduct>>): List<SubscriptionProduct> {
    // Plain reader of a state's current value; no other logic.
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

/**
 * Writes straight into the state, which triggers recomposition of anything reading it.
 */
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

/**
 * Reads the subscription at click time. With no subscription or no product id, the general
 * subscriptions page opens instead of a specific one.
 */
private fun manageSubscriptionClick(context: Context, activeSubscription: MutableState<ActiveSubscription?>) {
    openGooglePlaySubscription(context, activeSubscription.value?.productId)
}

/**
 * Starts a Google Play purchase. It reports a localized error through onError when the launch
 * cannot start, and otherwise leaves processing set until a purchase event clears it.
 */
private fun startPurchase(
    activity: Activity?,
    user: UserInfo?,
    language: AppLanguage,
    onError: (String) -> Unit,
    processing: MutableState<Boolean>,
    selectedProduct: SubscriptionProduct?,
    billingManager: InAppPurchaseManager
) {
    // The user's uuid is the account id handed to launchPurchase; a missing user or a blank uuid
    // stops the purchase.
    val obfuscatedAccountId = user?.uuid
    // Without an Activity the billing flow cannot be launched, so this check comes before
    // processing is set and the button never enters the processing state.
    if (activity == null || obfuscatedAccountId.isNullOrBlank()) {
        onError(
            language.localized(
                "Google Play purchase is not available right now.",
                "Google Play 购买暂不可用。", "Google Play 購買暫不可用。"
            )
        )
        return
    }
    // A null product returns silently, without a message and without touching processing.
    val product = selectedProduct ?: return
    // Set before launchPurchase so the button disables at once and a second tap cannot start
    // another flow.
    processing.value = true
    // A non-null result is an error message from the billing flow
    billingManager.launchPurchase(activity, product, obfuscatedAccountId)?.let { error ->
        onError(
            language.localizedAppMessage(
                error, "Could not start Google Play purchase.",
                "无法打开 Google Play 购买。", "無法開啟 Google Play 購買。"
            )
        )
        // Cleared only on an immediate launch error; a launched flow keeps processing true until
        // purchaseEvent changes.
        processing.value = false
    }
}

/**
 * Clears processing before opening the URL, so the RMB button is usable again whether or not an
 * app handles the URL.
 */
private fun onOpenUrl(context: Context, processing: MutableState<Boolean>, url: String) {
    processing.value = false
    openUrl(context, url)
}

/**
 * Clears processing first, then forwards the text to the screen's onMessage callback; it does not
 * write the screen's message state.
 */
private fun onError(onError: (String) -> Unit, processing: MutableState<Boolean>, message: String) {
    processing.value = false
    onError(message)
}

// Premium plan card: product title, subtitle, optional plan selector, price and period,
// feature list and the purchase / manage button.
@Composable
private fun PremiumPlanCard(
    products: List<SubscriptionProduct>,
    selectedProduct: SubscriptionProduct?,
    activeSubscription: ActiveSubscription?,
    language: AppLanguage,
    loading: Boolean,
    purchasing: Boolean,
    onSelectProduct: (SubscriptionProduct) -> Unit,
    onManageSubscription: () -> Unit,
    onSubscribe: () -> Unit
) {
    // The shape is shared by shadow and clip, so the shadow follows the rounded corners.
    val shape = RoundedCornerShape(22.dp)
    val gradient = Brush.linearGradient(
        listOf(
            Color(0xFF667EEA),
            Color(0xFF764BA2)
        )
    )
    // Only the first feature line depends on the selected product; the others are fixed localized
    // strings.
    val features = listOf(
        dataPlanFeature(selectedProduct, language),
        language.localized("All premium server regions", "全部高级服务器区域", "全部進階伺服器區域"),
        language.localized("VLESS / Reality optimized nodes", "VLESS / Reality 优化节点", "VLESS / Reality 優化節點"),
        language.localized("Priority routing and support", "优先路由与支持", "優先路由與支援"),
        language.localized("Secure access on mobile devices", "移动设备安全访问", "行動裝置安全存取")
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(10.dp, shape)
            .clip(shape)
            .background(gradient)
            .padding(horizontal = 18.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The launcher foreground image is clipped to a circle.
                    Image(
                        painter = painterResource(id = R.mipmap.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A null product gives the generic title, because these helpers are
                        // extensions on a nullable receiver.
                        Text(
                            text = selectedProduct.subscriptionTitle(language),
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = selectedProduct.billingSubtitle(language),
                            color = Color.White.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // The selector is hidden for one product or none, since there is nothing to choose
            // between.
            if (products.size > 1) {
                BillingPlanSelector(
                    products,
                    selectedProduct,
                    language,
                    onSelectProduct
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Shows "-" while no product is loaded; the period label below then falls back
                    // to month.
                    Text(
                        text = selectedProduct?.price ?: "-",
                        color = Color.White,
                        style = MaterialTheme.typography.displaySmall.copy(fontSize = 38.sp),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = " / " + selectedProduct.billingPeriodLabel(language),
                        modifier = Modifier.padding(bottom = 7.dp),
                        color = Color.White.copy(alpha = 0.80f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                features.forEach {
                    PurchaseFeatureRow(it)
                }
            }
            // With an active subscription the button opens subscription management, even if
            // products are loaded.
            Button(
                onClick = if (activeSubscription != null) onManageSubscription else onSubscribe,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = (selectedProduct != null || activeSubscription != null) && !loading && !purchasing,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.22f),
                    contentColor = Color.White,
                    disabledContainerColor = Color.White.copy(alpha = 0.12f),
                    disabledContentColor = Color.White.copy(alpha = 0.55f)
                )
            ) {
                Text(
                    text = when {
                        // The checks are in priority order, so processing wins over loading, and a
                        // pending subscription gets its own label before the general manage label.
                        purchasing -> language.localized("Processing...", "处理中...", "處理中...")
                        loading -> language.localized("Loading...", "加载中...", "載入中...")
                        activeSubscription?.pending == true -> language.localized("Manage pending service", "管理待处理服务", "管理待處理服務")
                        activeSubscription != null -> language.localized("Manage Service", "管理服务", "管理服務")
                        else -> language.localized("Purchase", "购买", "購買")
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// ==================== 人民币支付卡片 ====================

@Composable
private fun RmbPaymentCard(
    rmbPlans: List<RmbPaymentPlan>,
    selectedPlan: RmbPaymentPlan?,
    language: AppLanguage,
    isRmbLoading: Boolean,
    isPurchasing: Boolean,
    rmbError: String?,
    onSelectPlan: (RmbPaymentPlan) -> Unit,
    onCreateAlphaPayCheckout: suspend (String, String, String) -> Result<String>,
    onPaymentStarted: (String) -> Unit,
    onPaymentFailed: (String) -> Unit,
    onPurchasingChange: (Boolean) -> Unit,
) {
    // The payment type is local to the card and starts at the first option; it resets if the card
    // leaves the composition.
    val selectedAlphaPayType = remember { mutableStateOf(AlphaPayType.Alipay) }
    // Payment coroutines live in this scope, which is cancelled when the card leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(10.dp, shape)
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    listOf(Color(0xFF14B8A6), Color(0xFF2563EB))
                )
            )
            .padding(horizontal = 18.dp, vertical = 24.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    language.localized("RMB Payment", "人民币支付", "人民幣支付"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                // Uses the screen message when it is non-blank; otherwise it falls back to a note
                // that Google Play is unavailable.
                Text(
                    rmbError?.takeIf { it.isNotBlank() }
                        ?: language.localized(
                            "Google Play is not available on this device.",
                            "此设备上没有可用的 Google Play。",
                            "此裝置上沒有可用的 Google Play。",
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.78f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The bar appears only while the first plan load runs; once plans exist, the rows
                // themselves show.
                if (isRmbLoading && rmbPlans.isEmpty()) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.18f),
                    )
                }
                // Every row is measured against the same baseline, the first plan's payable price,
                // which is recomputed on each iteration.
                rmbPlans.forEach { plan ->
                    val baselineMonthlyPrice = rmbPlans.firstOrNull()?.discountedRmb
                    RmbPlanRow(
                        plan = plan,
                        baselineMonthlyPrice = baselineMonthlyPrice,
                        selected = plan.sku == selectedPlan?.sku,
                        language = language,
                        onClick = remember(plan, onSelectPlan) { { onSelectPlan(plan) } },
                    )
                }
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // One equally weighted button is drawn for each AlphaPayType entry.
                AlphaPayType.entries.forEach { type ->
                    AlphaPayTypeButton(
                        type = type,
                        selected = type == selectedAlphaPayType.value,
                        language = language,
                        onClick = remember(type) { { selectedAlphaPayType.value = type } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The keys rebuild the click lambda whenever the selected plan or any callback
            // changes, so a click never uses a stale plan.
            Button(
                onClick = remember(selectedPlan, onCreateAlphaPayCheckout, onPaymentStarted, onPaymentFailed, onPurchasingChange, coroutineScope, language) {
                    {
                        startPayment(
                            onPurchasingChange = onPurchasingChange,
                            coroutineScope = coroutineScope,
                            selectedPlan = selectedPlan,
                            language = language,
                            onCreateAlphaPayCheckout = onCreateAlphaPayCheckout,
                            onPaymentStarted = onPaymentStarted,
                            onPaymentFailed = onPaymentFailed,
                            selectedAlphaPayType = selectedAlphaPayType,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = selectedPlan != null && !isRmbLoading && !isPurchasing,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.22f),
                    contentColor = Color.White,
                    disabledContainerColor = Color.White.copy(alpha = 0.12f),
                    disabledContentColor = Color.White.copy(alpha = 0.55f),
                ),
            ) {
                Text(
                    text = when {
                        // Processing wins over the other labels; once a plan exists, the label
                        // shows its payable price, e.g. "¥30".
                        isPurchasing -> language.localized("Opening payment...", "正在打开支付...", "正在開啟支付...")
                        selectedPlan == null -> language.localized("Payment unavailable", "支付不可用", "支付不可用")
                        else -> language.localized("Pay", "支付", "支付") + " ${selectedPlan.formattedPayablePrice()}"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Currently selected AlphaPay type of the RMB payment card.
private fun rmbPaymentCardSelectedType(state: MutableState<AlphaPayType>): AlphaPayType = state.value

/**
 * Sets the selected payment type in the given state.
 */
private fun rmbPaymentCardTypeSelect(type: AlphaPayType, state: MutableState<AlphaPayType>) {
   state.value = type
 }

// Marks the card as loading and starts the payment in the given scope.
private fun startPayment(
    onPurchasingChange: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    selectedPlan: RmbPaymentPlan?,
    onPaymentStarted: (String) -> Unit,
    language: AppLanguage,
    onCreateAlphaPayCheckout: suspend (String, String, String) -> Result<String>,
    onPaymentFailed: (String) -> Unit,
    selectedAlphaPayType: MutableState<AlphaPayType>,
) {
   // Called before launch so the button disables in the same frame as the tap. The screen clears
   // the flag again through onPaymentStarted or onPaymentFailed.
   onPurchasingChange(true)
   coroutineScope.launch {
      // Builds RmbPaymentCheckout from the plan, the callbacks and the type state, then invokes it
      // with this coroutine's scope.
      RmbPaymentCheckout(selectedPlan, onPaymentFailed, language, onCreateAlphaPayCheckout, onPaymentStarted, selectedAlphaPayType)(this)
   }
 }

// baselineMonthlyPrice is the monthly baseline the saving badge is measured against (the first plan's payable price).
@Composable
private fun RmbPlanRow(plan: RmbPaymentPlan, baselineMonthlyPrice: Double?, selected: Boolean, language: AppLanguage, onClick: () -> Unit) {
   // Selected rows are drawn solid white, the others faintly.
   val containerColor = if (selected) Color.White else Color.White.copy(alpha = 0.14f)
   // The whole row surface is the click target, so tapping anywhere on it selects the plan.
   Surface(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
      shape = RoundedCornerShape(16.dp),
      color = containerColor
   ) {
      RmbPlanRowContent(selected, language, plan, baselineMonthlyPrice)
   }
 }

// Outlined button for one payment type; filled white when selected.
@Composable
private fun AlphaPayTypeButton(
    type: AlphaPayType,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The selected button gets a white container with teal text; the others stay transparent with
    // white text.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) Color.White else Color.Transparent,
            contentColor = if (selected) Color(0xFF0F766E) else Color.White
        ),
        modifier = modifier.height(48.dp)
    ) {
        Text(
            type.label(language),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Row of equally wide plan tiles; the tile whose product id matches the selection is highlighted.
@Composable
private fun BillingPlanSelector(
    products: List<SubscriptionProduct>,
    selectedProduct: SubscriptionProduct?,
    language: AppLanguage,
    onSelectProduct: (SubscriptionProduct) -> Unit
) {
    // The outer surface holds all tiles, with 4 dp padding around and between them.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.14f)
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            products.forEach { product ->
                val selected = product.productId == selectedProduct?.productId
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelectProduct(product) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color.White else Color.Transparent
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            product.billingPeriod.planName(language),
                            color = if (selected) Color(0xFF5B5FE8) else Color.White,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            product.price,
                            color = if (selected) Color(0xFF5B5FE8).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.76f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

// Helpers that pick localized plan, subscription and billing labels, and the
// purchase feature row and legal links composables.
private fun dataPlanFeature(product: SubscriptionProduct?, language: AppLanguage): String {
    // Only "yearly" adds the billed-yearly wording; null and every other period get the plain
    // monthly line.
    return if (product?.billingPeriod == "yearly") {
        language.localized(
            "800 Gb monthly data plan, billed yearly",
            "每月 800 Gb 流量，按年付费",
            "每月 800 Gb 流量，按年付費"
        )
    } else {
        language.localized("800 Gb monthly data plan", "每月 800 Gb 流量", "每月 800 Gb 流量")
    }
}

@Composable
private fun PurchaseFeatureRow(text: String) {
    // Draws one feature line: a 16 dp white dot followed by white text.
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White
        )
    }
}

/**
 * Known periods are localized, and any other value is shown with its first character upper-cased,
 * e.g. "weekly" becomes "Weekly".
 */
private fun String.planName(language: AppLanguage): String {
    return when (this) {
        "yearly" -> language.localized("Yearly", "年付", "年付")
        "monthly" -> language.localized("Monthly", "月付", "月付")
        else -> replaceFirstChar { it.uppercase() }
    }
}

/**
 * Any period other than "yearly", including a null product, gets the monthly renewal text.
 */
private fun SubscriptionProduct?.billingSubtitle(language: AppLanguage): String {
    return if (this?.billingPeriod == "yearly") {
        language.localized("Auto-renews yearly. Cancel anytime.", "每年自动扣费，随时可以取消。", "每年自動扣費，隨時可以取消。")
    } else {
        language.localized("Auto-renews monthly. Cancel anytime.", "每月自动扣费，随时可以取消。", "每月自動扣費，隨時可以取消。")
    }
}

/**
 * A null product or an unknown period gets the generic service title.
 */
private fun SubscriptionProduct?.subscriptionTitle(language: AppLanguage): String {
    return when (this?.billingPeriod) {
        "yearly" -> language.localized("Yearly Service", "年度服务", "年度服務")
        "monthly" -> language.localized("Monthly Service", "月度服务", "月度服務")
        else -> language.localized("Service", "服务", "服務")
    }
}

/**
 * Every period other than "yearly", including null, is labelled month.
 */
private fun SubscriptionProduct?.billingPeriodLabel(language: AppLanguage): String {
    return when (this?.billingPeriod) {
        "yearly" -> language.localized("year", "年", "年")
        "monthly" -> language.localized("month", "月", "月")
        else -> language.localized("month", "月", "月")
    }
}

@Composable
private fun PurchaseLinks(context: Context, language: AppLanguage) {
    // Shows the two legal links, centred and separated by a 1 dp vertical bar in the theme's
    // outline colour.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { openUrl(context, "https://www.provider.example/terms-of-use") }) {
            Text(language.localized("Terms of Use", "使用条款", "使用條款"))
        }
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
        TextButton(onClick = { openUrl(context, "https://www.provider.example/privacy-policy") }) {
            Text(language.localized("Privacy Policy", "隐私政策", "隱私政策"))
        }
    }
}

// Private helpers of the in-app purchase screen: payment type labels, RMB price formatting
// and opening links.

private fun AlphaPayType.label(language: AppLanguage): String = when (this) {
  // The when has no else branch, so adding an AlphaPayType entry will not compile until it gets a
  // label here.
  AlphaPayType.Alipay -> language.localized("Alipay", "支付宝", "支付寶")
  AlphaPayType.WeChatPay -> language.localized("WeChat Pay", "微信支付", "微信支付")
}

/**
 * The list price before any discount.
 */
internal fun RmbPaymentPlan.formattedOriginalPrice(): String = formatRmb(rmb)

/**
 * The amount charged, which is also what the Pay button shows.
 */
internal fun RmbPaymentPlan.formattedPayablePrice(): String = formatRmb(discountedRmb)

/**
 * Strictly less, so equal prices count as no discount.
 */
internal fun RmbPaymentPlan.hasDiscount(): Boolean = discountedRmb < rmb

/**
 * Measures this plan against the baseline price multiplied by its months. Example: a baseline of
 * 25 for 12 months gives 300; a payable price of 225 gives (1 − 0.75) × 100 = 25. The result is
 * truncated toward zero, not rounded.
 */
internal fun RmbPaymentPlan.savingPercent(baselineMonthlyPrice: Double?): Int {
  // No baseline means no plans were available to compare against, so the saving is 0.
  val baseline = baselineMonthlyPrice ?: return 0
  val originalPrice = baseline * month
  // Guards against a division by zero or by a negative total.
  if (originalPrice <= 0.0) return 0
  // A plan dearer than the baseline total would give a negative percentage, which is clamped to 0.
  return (((1 - discountedRmb / originalPrice) * 100).toInt()).coerceAtLeast(0)
}

/**
 * Whole amounts drop the decimals, e.g. 30.0 gives "¥30", while 29.5 gives "¥29.50". Locale.US
 * keeps the decimal point a dot on every device.
 */
private fun formatRmb(value: Double): String = if (value % 1.0 == 0.0) {
  "¥${value.toInt()}"
} else {
  "¥${String.format(Locale.US, "%.2f", value)}"
}

private fun openUrl(context: Context, url: String) {
  // Failures such as no app being able to handle the URL are caught and dropped, so callers get no
  // error signal.
  runCatching {
    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and starting an
    // activity from such a context requires a new task.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}

internal fun openGooglePlaySubscription(context: Context, productId: String?) {
  val params = StringBuilder()
    .append("https://play.google.com/store/account/subscriptions")
  // The sku and package query parameters are added only for a non-blank product id, and both are
  // URI-encoded; otherwise the general subscriptions page opens.
  if (!productId.isNullOrBlank()) {
    params.append("?sku=")
      .append(Uri.encode(productId))
      .append("&package=")
      .append(Uri.encode(context.packageName))
  }
  openUrl(context, params.toString())
}

/**
 * Upper bound for the purchase column on wide screens.
 */
private val PurchaseContentMaxWidth = 720.dp
internal const val RMB_PAYMENT_RETURN_URL = "wahooez://payment-status"
