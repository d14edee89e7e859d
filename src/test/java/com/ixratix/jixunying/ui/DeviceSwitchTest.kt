/*
 * Phone-side UI tests against a computer Engine wrapped in HostStandIn. The first test pairs,
 * switches the sidebar between 电脑 and 本机 and sends a conversation to the computer, whose reply
 * names the export folder. chat() builds a phone conversation whose member's model sees images,
 * pairs when a host is given and opens the chat; send() types, presses send and returns the
 * messages of the first model request holding the text. The link tests have the host's browser
 * serve pages, then read OpenAiStub's requests to see which page text, pictures or video went into
 * the turn; without a host, a platform link gives the offline note.
 */
package com.ixratix.jixunying.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.HostModels
import com.ixratix.jixunying.engine.settle
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.HostStandIn
import com.ixratix.jixunying.stubs.OpenAiStub
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A paired phone sends a conversation to the computer (the stand-in), then switches from the sidebar's top to it and back; platform links in a chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class DeviceSwitchTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Unlike the other screens' helpers this needs an exact text match.
     */
    private fun sees(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sendToComputerNamesTheFolderAndTheSwitchGoesThereAndBack() {
        val pc = tmp.newFolder("computer")
        HostStandIn(Engine(pc)).use { host ->
            val phone = Engine(tmp.newFolder("phone"))
            // The conversation and its one message exist on the phone before pairing, so there is
            // something to send.
            runBlocking { phone.handle(Command.UpdateConversation(Conversation("c1", "要发的对话"))) }
            phone.addMessage(Message("u1", "c1", Role.USER, "user", "带上这句", 1))
            val hub = Hub(phone, tmp.newFolder("hub"), "测试机")
            assertNull(runBlocking { hub.pair(host.pairingCode()) })
            compose.setContent { App(hub, quietPlatform(), null) }
            sees("测试机")
            compose.onNodeWithText("电脑").performClick()
            sees("遥控电脑中")
            compose.onNodeWithText("本机").performClick()
            sees("测试机")
            // After switching back, the hub must no longer use the remote.
            assertFalse(hub.useRemote.value)
            // 发给电脑 says in which folder the computer keeps it
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("发给电脑").performClick()
            // The reply names the computer's data folder plus "exports", written as a path.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("存在电脑的 " + File(pc, "exports").path, substring = true).fetchSemanticsNodes().isNotEmpty() }
            hub.unpair()
        }
    }

    /** A phone whose chat c1 has a member on [llm] that sees images, paired with [host] when given, showing c1. */
    private fun chat(llm: OpenAiStub, host: HostStandIn?): Hub {
        val phone = Engine(tmp.newFolder("phone"))
        runBlocking {
            // vision = true so that pictures read from a page may go to the model.
            phone.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model", vision = true)))))
            phone.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
            phone.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
        }
        val hub = Hub(phone, tmp.newFolder("hub"), "测试机")
        // Pairing is skipped when host is null, which the offline link test relies on.
        host?.let { assertNull(runBlocking { hub.pair(it.pairingCode()) }) }
        compose.setContent { App(hub, quietPlatform(), "conv:c1") }
        sees("说点什么…")
        return hub
    }

    /** Types [text] into the composer and sends it; gives the turn's request to the model. */
    private fun send(llm: OpenAiStub, text: String): JsonArray {
        compose.onNodeWithContentDescription("输入框").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
        // Takes the first request holding text, so each sent text in one test has to be distinct
        // from the earlier ones.
        fun turn() = synchronized(llm.requests) { llm.requests.firstOrNull { text in it.toString() } }
        compose.waitUntil(20_000) { turn() != null }
        return turn()!!["messages"]!!.jsonArray
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePairedComputersBrowserReadsPlatformLinksIntoTheChat() {
        // Builds a 400 × 300 PNG filled with one color, so the two pictures differ.
        fun png(c: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        OpenAiStub(listOf("stub-model")).use { llm ->
            HostStandIn(Engine(tmp.newFolder("computer"))).use { host ->
                host.browser.show("https://www.xiaohongshu.com/explore/a1", "周末露营", "带上帐篷和咖啡", pictures = listOf(png(Color.RED), png(Color.BLUE)))
                host.browser.show("https://www.douyin.com/video/7", "猫咪跳舞", "一只猫在跳舞", video = ByteArray(4096) { it.toByte() })
                host.browser.show("https://www.douyin.com/video/8", "验证码中间页", "请完成下列验证后继续")
                val hub = chat(llm, host)
                // 小红书：正文进上下文，两张配图给能看图的模型
                val xhs = send(llm, "看看这篇 https://www.xiaohongshu.com/explore/a1")
                // The page body lands in the first message, and the two PNG pictures reach the
                // model as JPEG data URLs in the last message's content parts.
                assertTrue(xhs.first().toString(), "带上帐篷和咖啡" in xhs.first().jsonObject["content"]!!.jsonPrimitive.content)
                val parts = xhs.last().jsonObject["content"]!!.jsonArray.map { it.jsonObject }
                assertEquals(2, parts.count { it["image_url"]?.jsonObject?.get("url")?.jsonPrimitive?.content?.startsWith("data:image/jpeg") == true })
                sees(llm.replyTo("看看这篇 https://www.xiaohongshu.com/explore/a1"))
                // 抖音：视频下下来，像附上的视频一样进去
                val dy = send(llm, "这个呢 https://www.douyin.com/video/7")
                // The video arrives as a text marker in the user's message, while its description
                // goes to the first message.
                val said = dy.last().jsonObject["content"]!!.jsonPrimitive.content
                assertTrue(said, "[视频：抖音视频.mp4" in said && "一只猫在跳舞" in dy.first().toString())
                // Only the last line of the expected reply is looked for, since the reply to a
                // multi-line prompt spans several lines.
                compose.waitUntil(20_000) { compose.onAllNodesWithText(llm.replyTo(said).substringAfterLast('\n'), substring = true).fetchSemanticsNodes().isNotEmpty() }
                // 被拦下的页面什么都不加
                val wall = send(llm, "还有 https://www.douyin.com/video/8")
                // The check page adds no read content, and the last message stays a plain string
                // with no parts.
                assertTrue(wall.toString(), "读到的内容" !in wall.toString() && wall.last().jsonObject["content"] is JsonPrimitive)
                hub.unpair()
                hub.engine.settle()
            }
        }
    }

    @Test fun aPlatformLinkOffTheComputerTellsWhy() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val hub = chat(llm, null)
            send(llm, "看看这篇 https://www.xiaohongshu.com/explore/a1")
            // Without a paired computer the chat shows HostModels.PAGE_OFFLINE.
            sees(HostModels.PAGE_OFFLINE)
            hub.engine.settle()
        }
    }
}
