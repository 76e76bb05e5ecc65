// The start command of the README, not a test of the app: with the stand-ins up (StubEnvironment starts them),
// Robolectric, the host here, launches MainActivity as the launcher does (ACTION_MAIN, CATEGORY_LAUNCHER); once
// the app has settled, this prints the texts on its screen and writes the screen to target/screenshot.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.zalvifen.v2ray.MainActivity
import com.zalvifen.v2ray.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app once: `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Start {
    /** Launches MainActivity through ActivityScenario, whose intent is the launcher's (Intent.makeMainActivity). */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for the first screen, then prints its texts and writes the screenshot. */
    @Test
    fun start() {
        val model = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.waitUntil(30_000) { compose.waitForIdle(); !model.uiState.value.loading }
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("On screen:")
        texts.forEach { println("  $it") }
        val file = File(System.getProperty("start.screenshot", "target/screenshot.png")).absoluteFile
        compose.runOnIdle {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: $file")
    }
}
