package com.zalvifen.v2ray

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Sign-in and sign-out as a person does them on MainActivity's screens, against the backend and credential stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the control showing [text], scrolling it into view first when it sits in a scrolled list. */
    private fun click(text: String, scroll: Boolean = false) {
        val button = hasText(text) and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** The signed-in Home tab: the server card and the tab bar. */
    private fun awaitHome() {
        waitFor("Server")
        compose.onNodeWithText("Home").assertExists()
    }

    /** Signs out from the User tab, which asks first. */
    private fun signOut() {
        click("User")
        click("Reset local account data", scroll = true)
        waitFor("Sign out of this account?")
        click("Sign Out")
        waitFor("Sign in with e-mail")
    }

    @Test
    fun emailSignInWithTheMailedCodeThenSignOut() {
        waitFor("Sign in with Google")
        click("Sign in with e-mail")
        compose.onNode(hasSetTextAction()).performTextInput("not-an-email")
        click("Send code")
        waitFor("Enter a valid email address.")

        val email = "ui-email@mail.example"
        compose.onNode(hasSetTextAction()).performTextReplacement(email)
        click("Send code")
        waitFor("Enter the code sent to $email")
        compose.onNode(hasSetTextAction()).performTextInput(BackendStub.lastCode(email)!!)
        click("Verify")
        awaitHome()

        signOut()
    }

    @Test
    fun googleSignInAddsAPasskeyThatSignsInAgain() {
        click("Sign in with Google")
        awaitHome()
        click("Settings")
        click("Passkey")
        click("Add")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().size == 1 }
        signOut()

        click("Sign in with passkey")
        awaitHome()
        click("User")
        waitFor("google.user@gmail.com")
    }
}
