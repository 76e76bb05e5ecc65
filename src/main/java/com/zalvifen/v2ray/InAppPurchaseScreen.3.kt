package com.zalvifen.v2ray

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvifen.v2ray.billing.ActiveSubscription
import com.zalvifen.v2ray.billing.SubscriptionProduct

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
    val shape = RoundedCornerShape(22.dp)
    val gradient = Brush.linearGradient(
        listOf(
            Color(0xFF667EEA),
            Color(0xFF764BA2)
        )
    )
    // The first feature depends on the selected product, so the list is rebuilt whenever the
    // selection changes.
    val features = listOf(
        dataPlanFeature(selectedProduct, language),
        localized(language, "All premium server regions", "全部高级服务器区域", "全部進階伺服器區域"),
        localized(language, "VLESS / Reality optimized nodes", "VLESS / Reality 优化节点", "VLESS / Reality 優化節點"),
        localized(language, "Priority routing and support", "优先路由与支持", "優先路由與支援"),
        localized(language, "Secure access on mobile devices", "移动设备安全访问", "行動裝置安全存取")
    )

    // Modifier order is deliberate. The shadow comes before the clip so the clip does not cut it
    // off. The clip comes before the background so the gradient follows the rounded corners.
    // Padding is last so the content sits inside the gradient.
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
                // The weight lets the icon and titles take the row's remaining width, so long
                // titles wrap instead of pushing past the card edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
            // The selector appears only when there is a real choice. With zero or one product, the
            // selected product is shown without it.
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
                    // Falls back to "-" when no product is selected, for example before products
                    // load.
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
            // With an active subscription the button opens management even when no product is
            // selected. Otherwise it starts a purchase, which needs a selected product. Both
            // actions stay disabled while loading or purchasing, so a second tap cannot start a
            // second flow.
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
                        purchasing -> localized(language, "Processing...", "处理中...", "處理中...")
                        loading -> localized(language, "Loading...", "加载中...", "載入中...")
                        activeSubscription?.pending == true -> localized(language, "Manage pending service", "管理待处理服务", "管理待處理服務")
                        activeSubscription != null -> localized(language, "Manage Service", "管理服务", "管理服務")
                        else -> localized(language, "Purchase", "购买", "購買")
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
