/*
 * Signs in through MainActivity by e-mail code, Google and passkey, and signs out again.
 * createAndroidComposeRule launches the activity before each test, and waitFor and click pass
 * through to ScreenDriver. Server failures are forced with BackendStub.failNext, and the code
 * mailed for an address is read back with BackendStub.lastCode.
 */
package com.zalvifen.v2ray

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

/** Sign-in and sign-out as a person does them on MainActivity's screens, against the backend and credential stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Unlike the other UI tests, this rule launches MainActivity itself, signed out.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val screens = ScreenDriver(compose)

    /**
     * Shorthand for ScreenDriver's wait, which polls until a node with the text exists.
     */
    private fun waitFor(text: String) = screens.waitFor(text)

    private fun click(text: String) = screens.click(text)

    /** The signed-in Home tab: the server card and the tab bar. */
    private fun awaitHome() {
        // "Server" appears only on the signed-in Home tab's server card.
        waitFor("Server")
        compose.onNodeWithText("Home").assertExists()
    }

    /** Signs out from the User tab, which asks first. */
    private fun signOut() {
        click("User")
        // This row asks for confirmation before signing out.
        click("Reset local account data")
        waitFor("Sign out of this account?")
        click("Sign Out")
        // The e-mail option returns only on the sign-in screen.
        waitFor("Sign in with e-mail")
    }

    @Test
    fun emailSignInWithTheMailedCodeThenSignOut() {
        waitFor("Sign in with Google")
        click("Sign in with e-mail")
        // The sign-in form has one text field at this step, so it is found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("not-an-email")
        click("Send code")
        // A malformed address is refused locally and no code is sent.
        waitFor("Enter a valid email address.")

        val email = "ui-email@mail.example"
        // Replacement, because typing would append to the invalid address.
        compose.onNode(hasSetTextAction()).performTextReplacement(email)
        click("Send code")
        waitFor("Enter the code sent to $email")
        // The code BackendStub recorded for this address; !! fails the test if none was mailed.
        compose.onNode(hasSetTextAction()).performTextInput(BackendStub.lastCode(email)!!)
        click("Verify")
        awaitHome()

        signOut()
    }

    @Test
    fun googleSignInAddsAPasskeyThatSignsInAgainAndIsDeleted() {
        // Passkey options the server fails to give end in a message, not in silence.
        BackendStub.failNext("/app/auth/passkey/options")
        // Failing the options request comes first, before any Google sign-in.
        click("Sign in with passkey")
        waitFor("Passkey sign-in failed.")
        // The credential stub signs in as a fixed Google account, checked at the User tab later.
        click("Sign in with Google")
        awaitHome()
        click("Settings")
        click("Passkey")
        // Only the next registration-options request fails, so a second Add can succeed.
        BackendStub.failNext("/app/user/passkeys/registration-options")
        click("Add")
        screens.waitUntil { ShadowToast.showedToast("Passkey registration failed.") }
        click("Add")
        // One Delete icon means exactly one passkey is listed after registration.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().size == 1 }
        signOut()

        // This sign-in uses the passkey just registered.
        click("Sign in with passkey")
        awaitHome()
        click("User")
        waitFor("google.user@gmail.com")

        // The passkey is listed with its last use, and deleted.
        click("Settings")
        click("Passkey")
        // The same one passkey is listed again after signing in with it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasContentDescription("Delete")).performClick()
        // Deleting it leaves the list empty.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().isEmpty() }
    }
}
