/*
 * Starts an RMB checkout for the selected plan when invoked, and ignores the scope it is given.
 * With no plan it reports a localized "unavailable" message. Otherwise it requests a checkout URL
 * and hands the result to onPaymentStarted, or on failure to onPaymentFailed. A failure whose
 * message is null or blank gets the generic unavailable text.
 */
package com.zalvifen.v2ray

import androidx.compose.runtime.MutableState
import com.zalvifen.v2ray.api.RmbPaymentPlan
import kotlinx.coroutines.CoroutineScope

internal class RmbPaymentCheckout(
    private val selectedPlan: RmbPaymentPlan?,
    private val onPaymentFailed: (String) -> Unit,
    private val language: AppLanguage,
    private val onCreateAlphaPayCheckout: suspend (String, String, String) -> Result<String>,
    private val onPaymentStarted: (String) -> Unit,
    private val payType: MutableState<AlphaPayType>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * payType is read only at this point, so the latest value held in the MutableState is the one
     * sent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val plan = selectedPlan
        if (plan == null) {
            onPaymentFailed(
                language.localized(
                    "RMB payment plans are not available right now.",
                    "人民币支付套餐暂不可用。",
                    "人民幣支付方案暫不可用。",
                ),
            )
            // Returning here means no checkout request is made without a plan.
            return
        }
        // Sends the plan SKU, the current pay type's API value and the app's payment-status return
        // URI. On success the returned string, the checkout URL, goes to onPaymentStarted, which opens it.
        onCreateAlphaPayCheckout(plan.sku, payType.value.apiValue, RMB_PAYMENT_RETURN_URL).fold(
            onSuccess = { checkoutUrl -> onPaymentStarted(checkoutUrl) },
            onFailure = { failure ->
                onPaymentFailed(
                    language.localizedAppMessage(
                        failure.message,
                        "RMB payment is not available right now.",
                        "人民币支付暂不可用。",
                        "人民幣支付暫不可用。",
                    ),
                )
            },
        )
    }
}
