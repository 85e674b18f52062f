/*
 * Launches MainActivity by hand instead of through the rule, so the intent can carry an optional
 * book as ACTION_VIEW with a file Uri. It waits about two seconds for the app to settle, then
 * walks the unmerged semantics tree and prints every Text string. Finally it draws the activity's
 * decor view into a bitmap on the activity's thread and writes it as a PNG.
 */
package net.sylerio.toread

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: Robolectric hosts MainActivity, optionally with a book
 * file handed to it as a VIEW intent (-Dbook=path), lets it settle, prints the texts on the
 * screen and saves target/screen.png. Surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule starts no activity; it only gives access to the semantics tree of the activity
     * launched below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A blank value is ignored; absoluteFile resolves a relative path against the working
        // directory.
        System.getProperty("toread.book")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(20) { Thread.sleep(100); compose.waitForIdle() }
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::collect)
            }
            collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
            // A relative path, so the picture lands under target in the working directory.
            val png = File("target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the
                // decor view's laid-out size.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument of 100 has no effect.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen picture: ${png.absolutePath}")
        }
    }
}
