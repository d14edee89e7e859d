/*
 * Two screen tests on App backed by a local Engine. The first saves provider, member and
 * conversation, opens the conversation by its route, types and sends through the composer, and
 * waits until OpenAiStub's reply text shows. The second stores an unplayable video attachment,
 * swaps in a Platform whose playableCopy hands back another file, clicks the attachment and waits
 * for the player to show that file's duration, which ShadowMediaPlayer was told in advance.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.OpenAiStub
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Opens a conversation by route, types into the composer, sends, and sees the stand-in model's reply in the list; a video the player can't read plays from its converted copy. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun composerSendsAndTheReplyShowsInTheList() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = Engine(tmp.newFolder("engine"))
            runBlocking {
                // Each setup step goes through handle, and the provider and model fetch are
                // asserted ok before the member uses "stub-model".
                assertTrue(engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k"))).ok)
                assertTrue(engine.handle(Command.FetchModels("p1")).ok)
                engine.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
                engine.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
            }
            val hub = Hub(engine, tmp.newFolder("hub"), "测试机")
            compose.setContent { App(hub, quietPlatform(), "conv:c1") }
            // Waiting for the composer's placeholder makes sure the conversation screen, not a
            // list, is showing before typing.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("说点什么…").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("输入框").performTextInput("今天几号？")
            compose.onNodeWithContentDescription("发送").performClick()
            // replyTo gives the text OpenAiStub will answer for this prompt, so the test knows
            // what to wait for.
            val reply = llm.replyTo("今天几号？")
            compose.waitUntil(20_000) { compose.onAllNodesWithText(reply, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun aVideoThePlayerCannotReadPlaysFromItsConvertedCopy() {
        val engine = Engine(tmp.newFolder("engine"))
        // Four bytes are declared and four zero bytes stored, which the player cannot read, so the
        // screen has to ask for a converted copy.
        val a = Attachment("v1", "录像.mp4", "video/mp4", 4, AttachmentKind.DOCUMENT)
        engine.storage.putFile(a, byteArrayOf(0, 0, 0, 0), null)
        val fixed = tmp.newFile("能放.mp4").path
        // Only the converted file's path gets media info, 61,000 ms long, which the player shows
        // as 01:01.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fixed), ShadowMediaPlayer.MediaInfo(61_000, 0))
        // Every other Platform call goes to quietPlatform; cacheFile writes the bytes under the
        // temp folder, and playableCopy waits 300 ms before returning the playable file.
        val platform = object : Platform by quietPlatform() {
            override suspend fun cacheFile(name: String, bytes: ByteArray) = File(tmp.root, name).apply { writeBytes(bytes) }.path
            override suspend fun playableCopy(path: String): String? { delay(300); return fixed }
        }
        runBlocking {
            // No OpenAiStub runs here; the user message is added with addMessage, so no model
            // reply is needed to have something to click.
            engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", "http://127.0.0.1:9", "k")))
            engine.handle(Command.SaveMember(Member("m1", "小助手", "p1", "m")))
            engine.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"))))
        }
        // The attachment rides on a user message so the list shows its name.
        engine.addMessage(Message("u1", "c1", Role.USER, "user", "看看这段", 1, attachments = listOf(a)))
        compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), platform, "conv:c1") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("录像.mp4", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("录像.mp4", substring = true).performClick()
        // 原片放不了 → 转一份 → 转好的那份打开，时长 1 分 1 秒
        compose.waitUntil(10_000) { compose.onAllNodesWithText("01:01").fetchSemanticsNodes().isNotEmpty() }
    }
}
