/*
 * Drives the chat screen through the Compose test rule against a real Engine whose provider points
 * at OpenAiStub. open() sets up provider, members and conversation, renders App at the
 * conversation's route and waits for the composer; send() types and presses send; waitText() polls
 * until enough nodes show a text. One test asks for a second answer and then writes a stance into
 * engine state directly to see its pill; the other picks mention-only and council modes from the
 * group ⋯ menu and checks who replies.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.ReplyMode
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.StanceEntry
import com.ixratix.jixunying.model.StanceOption
import com.ixratix.jixunying.model.StanceTopic
import com.ixratix.jixunying.stubs.OpenAiStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 一条回答底下的"再答"和立场小签；群聊 ⋯ 菜单里的回复方式和会审。 */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Members get ids m0, m1 and so on in the order of names, so in a two-member group the second
     * name is "m1".
     */
    private fun open(llm: OpenAiStub, conv: Conversation, vararg names: String): Engine {
        val engine = Engine(tmp.newFolder("engine"))
        runBlocking {
            assertTrue(engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k"))).ok)
            // FetchModels must succeed so "stub-model" is known before members use it.
            assertTrue(engine.handle(Command.FetchModels("p1")).ok)
            names.forEachIndexed { i, n -> engine.handle(Command.SaveMember(Member("m$i", n, "p1", "stub-model"))) }
            // Web search is turned off so each turn sends only the chat to OpenAiStub.
            engine.handle(Command.UpdateConversation(conv.copy(memberIds = names.indices.map { "m$it" }, webSearch = false)))
        }
        val hub = Hub(engine, tmp.newFolder("hub"), "测试机")
        compose.setContent { App(hub, quietPlatform(), "conv:${conv.id}") }
        // Returning only after the composer appears lets send() find the input box at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("输入框").fetchSemanticsNodes().isNotEmpty() }
        return engine
    }

    private fun send(text: String) {
        compose.onNodeWithContentDescription("输入框").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Matches by substring; count is the least number of nodes required, used as 2 when the same
     * reply must show twice.
     */
    private fun waitText(text: String, count: Int = 1) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

    @Test fun answerAgainAddsASecondAnswerAndAJudgedStanceShowsItsPill() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = open(llm, Conversation("c1"), "小助手")
            send("今天几号？")
            waitText("再答")
            compose.onNodeWithText("再答").performClick()
            // OpenAiStub answers the same prompt with the same text, so the second answer makes
            // that reply appear twice.
            waitText(llm.replyTo("今天几号？"), 2)
            val first = engine.snapshot("c1").first { it.role == Role.AI }
            // The stance entry ties member m0 and option "a" to the first AI message's id; the
            // pill under that message then reads the option's label.
            engine.updateState { s ->
                s.copy(stances = listOf(StanceTopic("t1", "c1", question = "今天几号？", options = listOf(StanceOption("a", "十六号"), StanceOption("b", "十七号")),
                    entries = listOf(StanceEntry("m0", first.id, option = "a")))))
            }
            waitText("立场：十六号")
        }
    }

    @Test fun groupMenuSetsMentionOnlyAndCouncil() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = open(llm, Conversation("g1"), "小甲", "小乙")
            compose.onAllNodesWithContentDescription("更多")[0].performClick()  // [1] 是收起的侧栏里的
            compose.onNodeWithText("仅点名", substring = true).performClick()
            send("小乙，你好")
            waitText(llm.replyTo("小乙，你好"))
            // The reply mode is checked in engine state, not only in the UI.
            assertEquals(ReplyMode.MENTION_ONLY, engine.state.conversation("g1")?.replyMode)
            // Only m1 answers, the member named in the message.
            assertEquals(listOf("m1"), engine.snapshot("g1").filter { it.role == Role.AI }.map { it.senderId })

            compose.onAllNodesWithContentDescription("更多")[0].performClick()
            compose.onNodeWithText("会审", substring = true).performClick()
            send("一加一等于几？")
            // 主席的终审（替身照着提示词回）里摊着两份互评
            waitText("【评审 2】")
        }
    }
}
