package com.ixratix.jixunying.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.Storage
import com.ixratix.jixunying.engine.upload
import com.ixratix.jixunying.model.AppBackground
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.BgMode
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.GlassDefaults
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.model.GlassTuning
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Settings
import com.ixratix.jixunying.stubs.HostStandIn
import com.ixratix.jixunying.stubs.OpenAiStub
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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

    /** 关于 finds a newer release at the settings' githubApi (a stand-in here); 下载新版 starts a slow download and 停下 stops it. */
    @Test fun stopEndsTheDownloadInProgress() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { executor = Executors.newCachedThreadPool() }
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/repos/") { ex ->
            val body = """{"tag_name":"v9.9.9","assets":[{"name":"app.apk","browser_download_url":"$base/dl/app.apk","size":4000000,"digest":"sha256:${"0".repeat(64)}"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // 一点一点给，给不完；对面断开就停
        server.createContext("/dl/") { ex -> runCatching { ex.sendResponseHeaders(200, 4_000_000); repeat(50) { ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush(); Thread.sleep(200) } }; ex.close() }
        server.start()
        try {
            // 更新器在引擎启动时按设置定地址，所以设置先落盘
            val dir = tmp.newFolder("engine").also { Storage(it).saveState(AppState(settings = Settings(services = mapOf("githubApi" to base)))) }
            val engine = Engine(dir)
            compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "settings:ABOUT") }
            waitForText("下载新版", 10_000, substring = true)
            compose.onNodeWithText("下载新版", substring = true).performScrollTo().performClick()
            waitForText("停下")
            compose.onNodeWithText("停下").performClick()
            waitForText("下载停了")
            assertEquals(-1f, engine.state.update.progress)
        } finally { server.stop(0) }
    }

    /** Glass on over a picture, 调玻璃: picking 示例团队调好的 shows its parameters, and the settings cards and top bar, 新对话 and 重命名 take its corner and base. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w1024dp-h1200dp-mdpi")
    fun aGlassPresetReachesTheSettingsCards() {
        val engine = glassOverAPicture("engine")
        runBlocking { engine.handle(Command.UpdateConversation(Conversation("c1", "周末计划"))) }
        compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), picturePlatform, "settings:APPEARANCE") }
        waitForText("调玻璃的参数 ›", 10_000)
        compose.onNodeWithText("调玻璃的参数 ›").performClick()
        waitForText("12.00")
        // 6dp in from the corner of the card that holds the sliders (its first pill sits 16dp in), the empty end of the top bar's title, 14dp into a dialog.
        fun dialog(title: String): Int {
            val at = compose.onNode(hasText(title) and hasAnyAncestor(isDialog())).fetchSemanticsNode().boundsInRoot.topLeft - Offset(10f, 10f)
            return px(at, compose.onNode(isDialog()))
        }
        fun looks(): List<Int> {
            compose.onNodeWithContentDescription("更多").performClick(); compose.onNodeWithText("重命名").performClick(); waitForText("保存")
            return listOf(dialog("重命名").also { compose.onNodeWithText("取消").performClick() },
                px(compose.onNodeWithText("侧栏").fetchSemanticsNode().boundsInRoot.topLeft - Offset(10f, 10f)),
                px(compose.onNodeWithText("设置").fetchSemanticsNode().boundsInRoot.centerRight - Offset(10f, 0f)))
        }
        val before = looks()
        compose.onNodeWithText("示例团队调好的").performClick()   // the screen is tall enough: nothing scrolls, so the card stays put
        waitForText("36.20")
        before.zip(looks()).forEach { (b, a) -> assertNotEquals(b, a) }
        // 新对话 (which leaves the settings) follows 弹窗 too: back to its default, it looks otherwise.
        compose.onNodeWithContentDescription("新对话").performClick()
        waitForText("开始")
        val tuned = dialog("新对话")
        runBlocking { engine.handle(Command.SaveSettings(engine.state.settings.run { copy(glassTuning = glassTuning.reset(GlassTarget.DIALOG)) })) }
        compose.waitForIdle()
        assertNotEquals(tuned, dialog("新对话"))
    }

    /** Glass on over a picture, on a phone paired with the computer: tuning 顶栏和输入框 reaches the Code screen's top bar and composer, and 外观 reads and saves the phone's own look. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w1024dp-h720dp-mdpi")
    fun barTuningReachesTheCodeScreenOnAPairedPhone() {
        val pc = Engine(tmp.newFolder("pc"))
        val convId = runBlocking {
            pc.handle(Command.SaveProvider(ProviderConfig("p", "测试服务", "http://127.0.0.1:9", "k", models = listOf(ModelInfo("m")))))
            pc.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(allowPhone = true))) }
            pc.handle(Command.CodeCreate(tmp.newFolder("proj").path, "p", "m")).data
        }
        HostStandIn(pc).use { host ->
            val phone = glassOverAPicture("phone")
            val hub = Hub(phone, tmp.newFolder("hub"), "测试机")
            assertNull(runBlocking { hub.pair(host.pairingCode()) } ?: hub.switchToRemote())
            compose.setContent { App(hub, picturePlatform, "code:$convId") }
            waitForText("说说要改什么", 20_000, substring = true)
            // 10dp left of 设定 (the bar's empty middle) and 6dp left of the text field (inside the composer).
            fun looks() = listOf(px(compose.onNodeWithText("设定").fetchSemanticsNode().boundsInRoot.centerLeft - Offset(10f, 0f)),
                px(compose.onNodeWithContentDescription("输入框").fetchSemanticsNode().boundsInRoot.centerLeft - Offset(6f, 0f)))
            val before = looks()
            runBlocking { phone.handle(Command.SaveSettings(phone.state.settings.copy(glassTuning = GlassTuning().with(GlassTarget.BAR, GlassDefaults.tuned)))) }
            compose.waitForIdle()
            before.zip(looks()).forEach { (b, a) -> assertNotEquals(b, a) }
            // 外观 shows this phone's picture (换一张图), and 深色 darkens the phone's card while the computer's darkMode stays off.
            compose.onNodeWithContentDescription("设置").performClick()
            waitForText("外观"); compose.onNodeWithText("外观").performClick()
            waitForText("换一张图")
            val card = { px(compose.onNodeWithText("深色").fetchSemanticsNode().boundsInRoot.topLeft - Offset(6f, 6f)) }
            val light = card()
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).onFirst().performTouchInput { click() }
            compose.waitUntil(5_000) { phone.state.settings.darkMode == true }
            assertNotEquals(light, card())
            assertNotEquals(true, pc.state.settings.darkMode)
            hub.unpair()
        }
    }

    /** An engine with glass on over a picture (red and blue halves), which [picturePlatform] decodes. */
    private fun glassOverAPicture(dir: String) = Engine(tmp.newFolder(dir)).also { e -> runBlocking {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(IntArray(64 * 64) { if (it % 64 < 32) Color.RED else Color.BLUE }, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        e.handle(Command.SaveSettings(e.state.settings.copy(glass = true, background = AppBackground(BgMode.IMAGE, imageId = e.upload(png, "图.png", "image/png")!!.id))))
    } }
    private val picturePlatform = object : Platform by quietPlatform() { override fun decodeImage(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    private fun px(at: Offset, node: SemanticsNodeInteraction = compose.onRoot()) = node.captureToImage().asAndroidBitmap().getPixel(at.x.toInt(), at.y.toInt())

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
