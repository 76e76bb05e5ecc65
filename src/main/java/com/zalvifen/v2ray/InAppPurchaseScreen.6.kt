package com.zalvifen.v2ray

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.billing.SubscriptionProduct

// Outlined button for one payment type; filled white when selected.
@Composable
private fun AlphaPayTypeButton(
    type: AlphaPayType,
    selected: Boolean,
    language: AppLanguage,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Selection inverts the colours: a white fill with teal text, or a transparent fill with white
    // text.
    OutlinedButton(
        onClick = onSelect,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) Color.White else Color.Transparent,
            contentColor = if (selected) Color(0xFF0F766E) else Color.White
        ),
        modifier = modifier.height(48.dp)
    ) {
        // One ellipsized line keeps long localized labels inside the fixed 48dp height.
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
                // Tapping the tile that is already selected still calls onSelectProduct.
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
                        // A single line stops a long price string from making this tile taller
                        // than its neighbours.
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
