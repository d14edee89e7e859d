package com.ixratix.jixunying

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity as the launcher does, with the route of `-Droute=...` (none by default),
 * writes a PNG of the screen to target/start.png and prints the texts it shows (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the app on [route] and returns the texts on screen, after writing the PNG. */
    private fun start(route: String?, png: String): List<String> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        route?.let { intent.putExtra(MainActivity.ROUTE, it) }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            // a route that opens a dialog (newchat, #dialog) shows the dialog on top: that is what is captured
            val dialogs = compose.onAllNodes(isDialog())
            val bitmap = (if (dialogs.fetchSemanticsNodes().isEmpty()) compose.onRoot() else dialogs.onLast()).captureToImage().asAndroidBitmap()
            val out = File("target/$png")
            out.outputStream().use { s -> assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, s)) }
            val colors = HashSet<Int>()
            for (y in 0 until bitmap.height step 8) for (x in 0 until bitmap.width step 8) colors += bitmap.getPixel(x, y)
            assertTrue("the screen looks blank", colors.size > 4)
            val texts = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                n.children.forEach(::walk)
            }
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
            println("route ${route ?: "(none)"} -> $out (${bitmap.width}x${bitmap.height})")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            return texts
        }
    }

    @Test fun startsOnTheRouteGiven() {
        val route = System.getProperty("route")?.takeIf { it.isNotBlank() }
        val texts = start(route, "start.png")
        // a new user, with no model service yet, is greeted and led to add one
        if (route == null) assertTrue(texts.toString(), "欢迎来到 AI集训营" in texts && "接入模型服务" in texts)
    }

    @Test fun providersPageShows() {
        val texts = start("settings:PROVIDERS", "start-providers.png")
        assertTrue(texts.toString(), texts.any { "模型服务" in it })
    }
}
