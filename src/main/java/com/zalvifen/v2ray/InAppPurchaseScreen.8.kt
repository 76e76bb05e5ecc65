package com.zalvifen.v2ray

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalvifen.v2ray.api.RmbPaymentPlan
import java.util.Locale

// Private helpers of the in-app purchase screen: payment type labels, RMB price formatting
// and opening links.

private fun AlphaPayType.label(language: AppLanguage): String = when (this) {
  AlphaPayType.Alipay -> language.localized("Alipay", "支付宝", "支付寶")
  AlphaPayType.WeChatPay -> language.localized("WeChat Pay", "微信支付", "微信支付")
}

private fun RmbPaymentPlan.formattedOriginalPrice(): String = formatRmb(rmb)

private fun RmbPaymentPlan.formattedPayablePrice(): String = formatRmb(discountedRmb)

private fun RmbPaymentPlan.hasDiscount(): Boolean = discountedRmb < rmb

private fun RmbPaymentPlan.savingPercent(baselineMonthlyPrice: Double?): Int {
  val baseline = baselineMonthlyPrice ?: return 0
  val originalPrice = baseline * month
  if (originalPrice <= 0.0) return 0
  // Example: baseline 30 for 4 months gives 120; payable 90 gives 25. The result is truncated, and
  // it is clamped to 0 when payable exceeds the baseline.
  return (((1 - discountedRmb / originalPrice) * 100).toInt()).coerceAtLeast(0)
}

/**
 * Whole amounts drop decimals ("¥30"); others get two ("¥29.50"). Locale.US keeps the decimal
 * point a dot.
 */
private fun formatRmb(value: Double): String = if (value % 1.0 == 0.0) {
  "¥${value.toInt()}"
} else {
  "¥${String.format(Locale.US, "%.2f", value)}"
}

private fun openUrl(context: Context, url: String) {
  // Failures are ignored, such as having no app to handle the link.
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}

private fun openGooglePlaySubscription(context: Context, productId: String?) {
  val params = StringBuilder()
    .append("https://play.google.com/store/account/subscriptions")
  // With no product id, this opens the general subscriptions list.
  if (!productId.isNullOrBlank()) {
    params.append("?sku=")
      .append(Uri.encode(productId))
      .append("&package=")
      .append(Uri.encode(context.packageName))
  }
  openUrl(context, params.toString())
}
