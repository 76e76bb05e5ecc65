/*
 * Forwards each emitted VPN runtime status to the view model's applyVpnStatus.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.vpn.VpnRuntimeStatus
import kotlinx.coroutines.flow.FlowCollector

internal class VpnStatusCollector(private val viewModel: MainViewModel) : FlowCollector<VpnRuntimeStatus> {
    override suspend fun emit(status: VpnRuntimeStatus) {
        viewModel.applyVpnStatus(status)
    }
}
