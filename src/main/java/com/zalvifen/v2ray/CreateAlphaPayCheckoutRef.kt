/*
 * Exposes MainViewModel.createAlphaPayCheckout as a suspend function value, passing sku, payType
 * and callback through unchanged and returning its Result as is.
 */
package com.zalvifen.v2ray

internal class CreateAlphaPayCheckoutRef(private val receiver: MainViewModel) : suspend (String, String, String) -> Result<String> {
    override suspend fun invoke(sku: String, payType: String, callback: String): Result<String> {
        return receiver.createAlphaPayCheckout(sku, payType, callback)
    }
}
