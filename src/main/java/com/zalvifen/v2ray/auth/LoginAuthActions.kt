/*
 * Data holder for the login screen's sign-in callbacks and passkey availability flag.
 */
package com.zalvifen.v2ray.auth

internal data class LoginAuthActions(
    val passkeySupported: Boolean,
    val onPasskeySignIn: () -> Unit,
    val onGoogleSignIn: () -> Unit,
    val onEmailSignIn: () -> Unit,
)
