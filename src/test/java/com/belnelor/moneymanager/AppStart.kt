/*
 * Launches the app with the package's launcher intent, on Robolectric's native graphics and a
 * 360x640 dp xhdpi screen. It walks the first screen's unmerged semantics tree depth-first and
 * prints its texts, editable texts and content descriptions, the last in brackets. It then copies
 * the window into a bitmap with PixelCopy and idles the main looper so the copy's callback runs.
 * Finally it writes the bitmap as a PNG.
 */
package com.belnelor.moneymanager

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, as the launcher would: prints the texts of the
 * first screen and saves a screenshot to target/app-start.png. Not a test of its own (Surefire's
 * name patterns leave it out); run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A manifest with no launcher activity makes this null, and the test fails here.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            val texts = mutableListOf<String>()
            // Children are visited after their parent, so the printed lines follow tree order.
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
                node.children.forEach(::collect)
            }
            collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("First screen of ${intent.component?.className}:\n" + texts.joinToString("\n") { "  $it" })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size, which the xhdpi qualifier turns into
                // pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                // The relative path is resolved against the working directory of the test run.
                val file = File("target/app-start.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
