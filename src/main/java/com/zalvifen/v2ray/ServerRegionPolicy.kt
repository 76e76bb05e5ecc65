package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig

const val FALLBACK_SERVER_REGION = "Other"
const val TRIAL_SERVER_REGION = "Free Trial"

/**
 * "Free Trial" for available nodes when the user has no user group; otherwise the node region,
 * or "Other" when the region is blank.
 */
fun VpnNodeConfig.displayRegion(user: UserInfo?): String {
    // A null usergroup counts as 0. Unavailable nodes always fall through to their region.
    if ((user?.usergroup ?: 0) == 0 && available) {
        return TRIAL_SERVER_REGION
    }
    return node.region.ifBlank { FALLBACK_SERVER_REGION }
}
