/*
 * The start command's host (not a test, and not in the default test run): it starts the
 * stand-ins on free ports, points the settings at them, launches the manifest's launcher activity
 * (or the activity that takes a shared link given with -Dlaunch.text / -Dlaunch.view), then
 * prints the texts on the screen and writes target/screenshot.png.
 */
package com.garvivo.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.launchFromManifest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs under Robolectric with native graphics, so drawing the decor view into a bitmap produces
 * real pixels, on a 400×800 dp screen at xhdpi scale 2, which is 800×1600 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns.start()
        StandIns.startTv()
        val shared = System.getProperty("launch.text")
        val view = System.getProperty("launch.view")
        // A non-blank launch.text wins over launch.view, and a blank value counts as absent: with
        // launch.text set to a space and launch.view set, the VIEW intent is sent.
        val request = when {
            !shared.isNullOrBlank() -> Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shared)
            !view.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(view))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        launchFromManifest(request).use { scenario ->
            compose.waitForIdle()
            println("== Screen texts ==")
            // The unmerged tree lists each child's text on its own line instead of merged into its
            // parent. The walk is depth-first, so a node's texts come before its children's.
            collectTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            scenario.onActivity { activity ->
                println("== Pending shared text: ${activity.pendingSharedYouTubeText}")
                // The bitmap takes the decor view's laid-out size, which is known only after the
                // waitForIdle above.
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screenshot.png")
                // PNG is lossless, so the quality of 100 has no effect. The relative path resolves
                // against the working directory, and opening the stream throws if target/ does not
                // exist.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${file.absolutePath}")
            }
        }
    }

    /**
     * Gives one line per property that is present and not blank. Several Text values are joined
     * with spaces, so ["Hola", "mundo"] becomes "Hola mundo". Editable text gets a "[field]"
     * prefix and content descriptions get an "[icon]" prefix.
     */
    private fun collectTexts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[icon] $it" },
        ).filter { it.isNotBlank() }
        return own + node.children.flatMap(::collectTexts)
    }
}
