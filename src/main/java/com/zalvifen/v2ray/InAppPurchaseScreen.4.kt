package com.zalvifen.v2ray

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.RmbPaymentPlan
import kotlin.math.roundToInt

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
    // The payment type defaults to Alipay. It is held only while this card stays in composition.
    val selectedAlphaPayType = remember { mutableStateOf(AlphaPayType.Alipay) }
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
                    localized(language, "RMB Payment", "人民币支付", "人民幣支付"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                // A non-blank rmbError replaces the default notice. A null or blank one falls back
                // to it.
                Text(
                    rmbError?.takeIf { it.isNotBlank() }
                        ?: localized(
                            language,
                            "Google Play is not available on this device.",
                            "此设备上没有可用的 Google Play。",
                            "此裝置上沒有可用的 Google Play。",
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.78f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The bar shows only while loading with no plans yet, so a reload keeps the
                // existing rows on screen.
                if (isRmbLoading && rmbPlans.isEmpty()) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.18f),
                    )
                }
                rmbPlans.forEach { plan ->
                    val discounted = rmbPlans.firstOrNull()?.discountedRmb
                    // The click lambda is remembered per plan and callback, so it stays the same
                    // object across recompositions.
                    RmbPlanRow(
                        plan = plan,
                        discountedRmb = discounted,
                        selected = plan.sku == selectedPlan?.sku,
                        language = language,
                        onClick = remember(plan, onSelectPlan) { { onSelectPlan(plan) } },
                    )
                }
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // There is one button per enum entry, and weight(1f) splits the row evenly between
                // them.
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
            // The lambda is rebuilt when the selected plan, the callbacks or the language change,
            // so startPayment gets current values. The payment type is passed as its state holder
            // rather than as a key, so switching type does not rebuild it.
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
                        // Purchasing takes precedence, so the label reads as opening even if the
                        // plan selection has changed meanwhile.
                        isPurchasing -> localized(language, "Opening payment...", "正在打开支付...", "正在開啟支付...")
                        selectedPlan == null -> localized(language, "Payment unavailable", "支付不可用", "支付不可用")
                        else -> localized(language, "Pay", "支付", "支付") + " ${selectedPlan.formattedPayablePrice()}"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * One selectable plan row with its period, benefits, payable price and an optional savings badge.
 */
@Composable
private fun RmbPlanRow(
    plan: RmbPaymentPlan,
    discountedRmb: Double?,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Percent saved against the original price. Example: originalRmb 30 and discountedRmb 24 give
    // (1 - 24/30) * 100 = 20, shown as "Save 20%!". A null, zero or negative value, or one at or
    // above the original, shows no badge. So does a saving that rounds to 0, such as 29.9 against
    // 30 (0.33%).
    val discount = discountedRmb?.takeIf { it > 0.0 && it < plan.originalRmb }?.let { discountedValue ->
        ((1.0 - discountedValue / plan.originalRmb) * 100).roundToInt()
    }?.takeIf { it > 0 }
    // Role.RadioButton lets accessibility services announce the rows as a single-choice group.
    // Selection shows only as a brighter background, 0.22 against 0.14 alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = if (selected) 0.22f else 0.14f), shape)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(planPeriodLabel(plan.durationMonths, language), fontWeight = FontWeight.Bold, color = Color.White)
            Text(
                "${planDurationBenefits(plan.durationMonths, "美国")} · ${localized(language, "No conversion fee", "无兑换手续费", "無兌換手續費")}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.78f),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(plan.formattedPayablePrice(), fontWeight = FontWeight.Bold, color = Color.White)
            if (discount != null) {
                Text(
                    localized(language, "Save $discount%!", "立省 $discount%!", "立省 $discount%!"),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF7CFFB2),
                )
            }
        }
    }
}

/**
 * One payment-method toggle. When selected it gets a solid white border and a 0.22 alpha fill,
 * otherwise a 0.26 alpha border and a 0.10 fill.
 */
@Composable
private fun AlphaPayTypeButton(
    type: AlphaPayType,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Button(
        onClick = onClick,
        modifier = modifier.height(54.dp),
    shape = shape,
    border = if (selected) {
            androidx.compose.foundation.BorderStroke(1.dp, Color.White)
        } else {
            androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.26f))
        },
    colors = ButtonDefaults.buttonColors(
        containerColor = if (selected) Color.White.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.10f),
        contentColor = Color.White,
    ),
    ) {
        Text(
            text = when (type) {
                AlphaPayType.Alipay -> alipayLabel(language)
                AlphaPayType.WechatPay -> wechatLabel(language)
            },
            fontWeight = FontWeight.Medium,
        )
    }
}

private fun alipayLabel(language: AppLanguage): String =
    localized(language, "Alipay", "支付宝", "支付宝")

private fun wechatLabel(language: AppLanguage): String =
    localized(language, "WeChat", "微信支付", "微信支付")
