package com.ixratix.jixunying.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.stubs.OpenAiStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens a conversation by route, types into the composer, sends, and sees the stand-in model's reply in the list. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun composerSendsAndTheReplyShowsInTheList() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = Engine(tmp.newFolder("engine"))
            runBlocking {
                assertTrue(engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k"))).ok)
                assertTrue(engine.handle(Command.FetchModels("p1")).ok)
                engine.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
                engine.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
            }
            val hub = Hub(engine, tmp.newFolder("hub"), "测试机")
            compose.setContent { App(hub, quietPlatform(), "conv:c1") }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("说点什么…").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("输入框").performTextInput("今天几号？")
            compose.onNodeWithContentDescription("发送").performClick()
            val reply = llm.replyTo("今天几号？")
            compose.waitUntil(20_000) { compose.onAllNodesWithText(reply, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
