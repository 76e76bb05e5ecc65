/*
 * Checks that the Google and passkey credential requests take their error paths when Credential
 * Manager has no provider, or when no activity is given. Every callback appends to one shared
 * list, so the final assertion checks which callbacks ran, what they received and in what order.
 */
package com.zalvifen.v2ray.auth

import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import com.zalvifen.v2ray.AppLanguage
import com.zalvifen.v2ray.UiTextKey
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.android.ShadowCredentialManager

/** Google and passkey credentials through Credential Manager, to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CredentialSignInTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val credentialManager = CredentialManager.create(activity)
    private val client = WahooApiClient("https://v3.app-host.example")
    private val errors = ArrayList<String>()

    @Test
    fun withoutAProviderOrActivityTheErrorBranchesRun(): Unit = runBlocking {
        // The flag is set before any request, so each call below finds no credential provider.
        ShadowCredentialManager.providerAbsent = true
        requestGoogleCredential(credentialManager, activity, AppLanguage.English, { errors += "token" }, errors::add)
        // With an activity but no provider, the passkey request reports its message through the
        // error callback.
        requestPasskeyCredential(credentialManager, activity, client::passkeyOptions, { _, _ -> errors += "assertion" }, { errors += "unsupported" }, errors::add)
        // With a null activity, the unsupported callback runs instead of the error callback.
        requestPasskeyCredential(credentialManager, null, client::passkeyOptions, { _, _ -> errors += "assertion" }, { errors += "unsupported" }, errors::add)
        val noAccount = AppLanguage.English.text(UiTextKey.GoogleSignInNoAccount)
        // The entries follow call order. The Google message comes from the localized text key. The
        // success markers "token" and "assertion" must not appear.
        assertEquals(listOf(noAccount, "No passkey was found on this device.", "unsupported"), errors)
    }
}
