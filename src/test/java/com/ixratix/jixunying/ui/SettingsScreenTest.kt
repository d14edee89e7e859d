package com.ixratix.jixunying.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.stubs.OpenAiStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** On the 模型服务 tab: adds a provider from the 自定义 preset, fetches its models from the stand-in server, sees them listed, saves. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun addsAProviderFromAPresetAndFetchesItsModels() {
        OpenAiStub(listOf("stub-alpha", "stub-beta")).use { llm ->
            val engine = Engine(tmp.newFolder("engine"))
            val hub = Hub(engine, tmp.newFolder("hub"), "测试机")
            compose.setContent { App(hub, quietPlatform(), "settings:PROVIDERS") }
            waitForText("还没有添加服务商", 10_000)
            compose.onNodeWithText("添加服务商").performClick()
            waitForText("自定义")
            compose.onNodeWithText("自定义").performScrollTo().performClick()
            waitForText("拉取模型列表")
            // The dialog's fields in order: 名字, 地址, API Key, 手动加的模型名.
            val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
            fields[1].performTextInput(llm.baseUrl)
            fields[2].performTextInput("sk-test")
            compose.onNodeWithText("拉取模型列表").performScrollTo().performClick()
            waitForText("stub-alpha", 15_000)
            waitForText("stub-beta")
            compose.onNodeWithText("保存").performClick()
            waitForText("2 个模型", substring = true)
            val p = engine.state.providers.single()
            assertEquals(llm.baseUrl, p.baseUrl)
            assertEquals(listOf("stub-alpha", "stub-beta"), p.models.map { it.id })
        }
    }

    /** Goes through every tab from the settings home (phone layout): each page opens and shows its title. */
    @Test fun everyTabOpensFromTheSettingsHome() {
        val engine = Engine(tmp.newFolder("engine"))
        val hub = Hub(engine, tmp.newFolder("hub"), "测试机")
        compose.setContent { App(hub, quietPlatform(), "settingshome") }
        waitForText("设置", 10_000)
        for (t in SettingsTab.entries) {
            compose.onNodeWithText(t.title).performScrollTo().performClick()
            waitForText(t.title)
            compose.onNodeWithContentDescription("返回设置").performClick()
            waitForText(SettingsTab.ABOUT.title)
        }
    }

    /** Glass on, 调玻璃: picking 示例团队调好的 shows its parameters, and the settings cards take its corner and base. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w1024dp-h1200dp-mdpi")
    fun aGlassPresetReachesTheSettingsCards() {
        val engine = Engine(tmp.newFolder("engine"))
        runBlocking { engine.handle(Command.SaveSettings(engine.state.settings.copy(glass = true))) }
        compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "settings:APPEARANCE") }
        waitForText("调玻璃的参数 ›", 10_000)
        compose.onNodeWithText("调玻璃的参数 ›").performClick()
        waitForText("12.00")
        // 6dp in from the corner of the card that holds the sliders (its first pill sits 16dp in).
        fun corner(): Int {
            val at = compose.onNodeWithText("侧栏").fetchSemanticsNode().boundsInRoot.topLeft - Offset(10f, 10f)
            return compose.onRoot().captureToImage().asAndroidBitmap().getPixel(at.x.toInt(), at.y.toInt())
        }
        val before = corner()
        compose.onNodeWithText("示例团队调好的").performClick()   // the screen is tall enough: nothing scrolls, so the card stays put
        waitForText("36.20")
        assertNotEquals(before, corner())
    }

    /** Waits for a text to show, letting the main looper run (dialogs open through it). */
    private fun waitForText(text: String, ms: Long = 5_000, substring: Boolean = false) {
        val end = System.currentTimeMillis() + ms
        while (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "没等到「$text」" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }
}
