package com.zalvifen.v2ray

/**
 * Payment path chosen for a purchase: GooglePlay or Rmb.
 */
internal enum class PurchasePaymentMode {
    GooglePlay,
    Rmb,
}
