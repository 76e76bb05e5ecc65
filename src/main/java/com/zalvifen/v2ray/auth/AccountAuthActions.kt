/*
 * Data holder for the callback behind adding a passkey to an account.
 */
package com.zalvifen.v2ray.auth

internal data class AccountAuthActions(
    val onAddPasskey: () -> Unit,
)
