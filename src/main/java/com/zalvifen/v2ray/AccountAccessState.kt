/*
 * Lists the outcomes of accountAccessState; isExpired and blocksConnect group them, and Missing
 * does not block connecting.
 */
package com.zalvifen.v2ray

enum class AccountAccessState {
    Missing,
    Disabled,
    OverLimit,
    ExpiredTrial,
    ExpiredPaid,
    ActiveTrial,
    ActivePaid,
    ActiveSuper,
    ;

    val isExpired: Boolean
        get() = this == ExpiredTrial || this == ExpiredPaid

    val blocksConnect: Boolean
        get() = this == Disabled || this == OverLimit || isExpired
}
