/*
 * Draws one selectable plan row as a composable. It places a round selection marker, then a
 * weighted column with the plan length and a data line, then a right-aligned price column. The
 * selected flag changes only colors and whether the check icon is shown, so the row keeps the same
 * layout either way. Prices and the saving figure come from methods on RmbPaymentPlan, and
 * baselineMonthlyPrice is used only as the argument to savingPercent.
 */
package com.zalvifen.v2ray

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.zalvifen.v2ray.api.RmbPaymentPlan

// Content of one RMB payment plan row: check mark, plan name, prices and saving badge.
@Composable
internal fun RmbPlanRowContent(
    selected: Boolean,
    language: AppLanguage,
    plan: RmbPaymentPlan,
    baselineMonthlyPrice: Double?
) {
    // The padding and 12dp gaps apply to the three children: the marker, the text column and the
    // price column.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 22dp circle is drawn even when the row is unselected, filled with a translucent
        // white, so the text beside it does not shift when the selection changes.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) Color(0xFF14B8A6) else Color.White.copy(alpha = 0.22f)),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // A null contentDescription makes the check mark decorative for accessibility
                // services.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White
                )
            }
        }
        // weight(1f) gives this column all the width left over, which pushes the price column to
        // the row's right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Only the first variant handles plurals, using "month" when plan.month is 1 and
            // "months" otherwise, so 1 gives "1 month" and 3 gives "3 months". The other two
            // variants put the count in front of the same text for every value.
            Text(
                text = language.localized(
                    "${plan.month} ${if (plan.month == 1) "month" else "months"}",
                    "${plan.month} \u4e2a\u6708",
                    "${plan.month} \u500b\u6708"
                ),
                color = if (selected) Color(0xFF111827) else Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // This line is fixed text and does not read anything from plan.
            Text(
                text = language.localized(
                    "800 Gb monthly data plan",
                    "\u6bcf\u6708 800 Gb \u6d41\u91cf",
                    "\u6bcf\u6708 800 Gb \u6d41\u91cf"
                ),
                color = if (selected) Color(0xFF4B5563) else Color.White.copy(alpha = 0.76f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The original price is shown struck through, before the payable price, only when
                // hasDiscount() returns true.
                if (plan.hasDiscount()) {
                    Text(
                        text = plan.formattedOriginalPrice(),
                        color = if (selected) Color(0xFF6B7280) else Color.White.copy(alpha = 0.62f),
                        textDecoration = TextDecoration.LineThrough,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = plan.formattedPayablePrice(),
                    color = if (selected) Color(0xFF0F766E) else Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The badge shows only for a saving above zero, so a result of 0 or less hides it.
            // savingPercent is called again with the same argument for each language variant, and
            // a null baseline is passed on unchanged.
            if (plan.savingPercent(baselineMonthlyPrice) > 0) {
                Text(
                    text = language.localized(
                        "Save ${plan.savingPercent(baselineMonthlyPrice)}%",
                        "\u8282\u7701 ${plan.savingPercent(baselineMonthlyPrice)}%",
                        "\u7bc0\u7701 ${plan.savingPercent(baselineMonthlyPrice)}%"
                    ),
                    color = if (selected) Color(0xFF0F766E) else Color.White.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
