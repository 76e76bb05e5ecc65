/*
 * Pairs each payment type with its fixed apiValue string.
 */
package com.zalvifen.v2ray

internal enum class AlphaPayType(val apiValue: String) {
    Alipay("ALIPAY"),
    WeChatPay("WECHAT"),
}
