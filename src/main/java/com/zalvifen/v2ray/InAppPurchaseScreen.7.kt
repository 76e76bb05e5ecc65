package com.zalvifen.v2ray

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.billing.SubscriptionProduct

// Helpers that pick localized plan, subscription and billing labels, and the
// purchase feature row and legal links composables.
private fun dataPlanFeature(product: SubscriptionProduct?, language: AppLanguage): String {
    // The data amount is the same for both periods; only yearly adds the billing note, and a null
    // product gets the plain text.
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
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A 16dp white circle acts as the bullet, kept 12dp from the text by the row spacing.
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

private fun String.planName(language: AppLanguage): String {
    // Unknown periods show as given with the first character uppercased, so "weekly" becomes
    // "Weekly"; an empty string stays empty.
    return when (this) {
        "yearly" -> language.localized("Yearly", "年付", "年付")
        "monthly" -> language.localized("Monthly", "月付", "月付")
        else -> replaceFirstChar { it.uppercase() }
    }
}

private fun SubscriptionProduct?.billingSubtitle(language: AppLanguage): String {
    // Only an exact "yearly" gets the yearly wording; a null product falls back to the monthly
    // text, as in dataPlanFeature.
    return if (this?.billingPeriod == "yearly") {
        language.localized("Auto-renews yearly. Cancel anytime.", "每年自动扣费，随时可以取消。", "每年自動扣費，隨時可以取消。")
    } else {
        language.localized("Auto-renews monthly. Cancel anytime.", "每月自动扣费，随时可以取消。", "每月自動扣費，隨時可以取消。")
    }
}

private fun SubscriptionProduct?.subscriptionTitle(language: AppLanguage): String {
    // Matching is exact and case-sensitive, so "Yearly" would not match; a null product or any
    // other period gets the generic "Service" title.
    return when (this?.billingPeriod) {
        "yearly" -> language.localized("Yearly Service", "年度服务", "年度服務")
        "monthly" -> language.localized("Monthly Service", "月度服务", "月度服務")
        else -> language.localized("Service", "服务", "服務")
    }
}

/**
 * Any period other than "yearly", including a null product or an unrecognised value, reads as
 * "month", so the else branch repeats the monthly label.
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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { context.openUrl("https://www.provider.example/terms-of-use") }) {
            Text(language.localized("Terms of Use", "使用条款", "使用條款"))
        }
        // A 1dp by 18dp divider between the two links, coloured from the theme rather than fixed
        // white.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
        TextButton(onClick = { context.openUrl("https://www.provider.example/privacy-policy") }) {
            Text(language.localized("Privacy Policy", "隐私政策", "隱私政策"))
        }
    }
}
