package com.zalvifen.v2ray

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import stubs.android.ShadowCredentialManager

/** Uses MainActivity's screens as a person does: waits for what they show and taps their controls. */
internal class ScreenDriver(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [done], letting the screens settle between checks. */
    fun waitUntil(done: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); done() }

    /** Clicks the control showing [text], scrolled into view first when it sits in a scrolled page. */
    fun click(text: String) {
        val button = hasText(text) and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNode(button)
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    /** Leaves the purchase screen by the arrow beside its title (the back key there leaves the app). */
    fun closePurchase() =
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Subscription")) and !hasText("Restore")).performClick()

    /** The system back key. */
    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Starts MainActivity with [intent] (the launcher's by default) and signs in with Google as [email]. */
    fun launchSignedIn(email: String, intent: Intent = Intent(Intent.ACTION_MAIN), status: String = "Trial active") {
        scenario = ActivityScenario.launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        signInWithGoogle(email, status)
    }

    /** Signs in with the device's Google account [email]; Home then shows the account's [status]. */
    fun signInWithGoogle(email: String, status: String = "Trial active") {
        ShadowCredentialManager.googleAccountEmail = email
        click("Sign in with Google")
        waitFor(status)
    }
}
