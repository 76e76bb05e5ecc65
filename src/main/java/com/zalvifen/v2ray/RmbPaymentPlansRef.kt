/*
 * Exposes MainViewModel.rmbPaymentPlans as a suspend function value returning its Result of plans
 * unchanged.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.RmbPaymentPlan

internal class RmbPaymentPlansRef(private val receiver: MainViewModel) : suspend () -> Result<List<RmbPaymentPlan>> {
    override suspend fun invoke(): Result<List<RmbPaymentPlan>> {
        return receiver.rmbPaymentPlans()
    }
}
