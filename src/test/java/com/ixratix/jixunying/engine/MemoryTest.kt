/*
 * Checks the memory features end to end against an OpenAI-style stub. Facts said in chats become
 * memories, and later turns carry them in the system prompt. Settings switch extraction, stances
 * and compression on and off, and memories travel between paired engines. The helper turn sends
 * one message, waits for every member's reply and returns the system prompt the stub received, so
 * assertions read exactly what the model saw. setUp gives each test a fresh engine with provider
 * p1 and member m1, and memory edits only the memory part of the settings.
 */
package com.ixratix.jixunying.engine

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.MemoryItem
import com.ixratix.jixunying.model.MemorySettings
import com.ixratix.jixunying.model.MemoryTombstone
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.HostStandIn
import com.ixratix.jixunying.stubs.OpenAiStub
import com.ixratix.jixunying.ui.App
import com.ixratix.jixunying.ui.quietPlatform
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The recorder learns from chats, a later chat's system prompt recalls what it learned; the switches of the memory page hold. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class MemoryTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createComposeRule()

    /**
     * Two facts in separate chats become two memories; a third chat sees both in full mode, and
     * the relevant one first in recall mode.
     */
    @Test fun twoChatsLeaveTwoMemoriesThatTheThirdChatRecalls() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = setUp(llm)
            for ((id, fact) in listOf("c1" to "我住在杭州。", "c2" to "我喜欢喝乌龙茶。")) {
                engine.handle(Command.UpdateConversation(Conversation(id, memberIds = listOf("m1"), webSearch = false)))
                assertTrue(engine.handle(Command.SendMessage(id, fact)).ok)
                // Waits on the state flow for a memory whose text is the fact and whose convId is
                // the chat it came from.
                withTimeout(15_000) { engine.states.first { s -> s.memories.any { it.text == fact && it.convId == id } } }
            }
            assertEquals(2, engine.state.memories.size)
            // 完整记忆整份带上；联想记忆按这句挑，相关的在前
            engine.handle(Command.UpdateConversation(Conversation("c3", memberIds = listOf("m1"), webSearch = false)))
            // Default mode: the system prompt carries the memory header and both facts.
            val full = turn(engine, llm, "c3", "乌龙茶怎么泡？")
            assertTrue(full, "关于用户的记忆：" in full && "我住在杭州。" in full && "我喜欢喝乌龙茶。" in full)
            // Switches only the memory mode of c3, keeping its members and other fields.
            engine.handle(Command.UpdateConversation(engine.state.conversation("c3")!!.copy(memoryMode = "recall")))
            val recall = turn(engine, llm, "c3", "乌龙茶怎么泡？")
            // Recall mode drops the full-memory header and lists memories under its own heading,
            // with the tea fact ahead of the city fact because the question is about tea.
            assertTrue(recall, "关于用户的记忆" !in recall && "和这会儿聊的相关的记忆：\n- 我喜欢喝乌龙茶。\n- 我住在杭州。" in recall)
            // The two question turns added no memory.
            assertEquals(2, engine.state.memories.size)
        }
    }

    /**
     * With extraction and stances off, a long chat is compressed by the chosen recorder model and
     * nothing else is learned; turning stances on then records one topic with both members'
     * positions.
     */
    @Test fun switchesOffMeanNoMemoryNoTopicAndTheRecorderCompresses() = runBlocking {
        OpenAiStub(listOf("stub-model", "recorder-model")).use { llm ->
            val engine = setUp(llm)
            engine.handle(Command.SaveMember(Member("m2", "小蓝", "p1", "stub-model")))
            // compressAt is 2000, and the 22 seeded messages of 100 characters each add up to
            // 2,200, which is past it.
            memory(engine) { it.copy(autoExtract = false, stances = false, compressAt = 2000, recorderProviderId = "p1", recorderModelId = "recorder-model") }
            engine.handle(Command.UpdateConversation(Conversation("g", memberIds = listOf("m1", "m2"), webSearch = false)))
            // 一段长对话：用户说过不少关于自己的事
            val t0 = System.currentTimeMillis() - 100_000
            repeat(22) { i ->
                val user = i % 2 == 0
                // Even indices are user lines and odd ones are m1's replies, each padded with 。 to
                // 100 characters.
                engine.addMessage(Message("s$i", "g", if (user) Role.USER else Role.AI, if (user) "user" else "m1",
                    (if (user) "我第 $i 次说：我养了一只猫。" else "好的，记下了。").padEnd(100, '。'), t0 + i * 1000))
            }
            turn(engine, llm, "g", "猫好还是狗好？")
            // Polls the conversation memo until its summary is non-blank, then returns it.
            val summary = withTimeout(15_000) { while (engine.storage.loadMemo("g").summary.isBlank()) delay(100); engine.storage.loadMemo("g").summary }
            // The summary is used as the failure message; some request must come from
            // recorder-model and contain the compression instruction.
            assertTrue(summary, llm.requests.any { it["model"]!!.jsonPrimitive.content == "recorder-model" && "把下面这段对话压缩成" in text(it) })
            // Gives any stray recorder work half a second to show up before checking that none
            // happened.
            delay(500)
            assertTrue(engine.state.stances.isEmpty() && engine.state.memories.isEmpty())
            // Neither an extraction prompt nor a judging prompt was sent.
            assertTrue(llm.requests.none { text(it).startsWith("你是记录员") || "几位 AI 的回答" in text(it) })

            // 开着固定立场：盲评的裁判记下议题和两位的立场
            memory(engine) { it.copy(stances = true) }
            turn(engine, llm, "g", "猫好还是狗好？")
            // Waits for the first state that has a stance and requires exactly one topic.
            val topic = withTimeout(15_000) { engine.states.first { it.stances.isNotEmpty() } }.stances.single()
            assertEquals(setOf("m1", "m2"), topic.entries.map { it.memberId }.toSet())
            val judged = text(llm.requests.first { "几位 AI 的回答" in text(it) })
            // The judge sees answers labelled 【甲】 and neither member's name, so the judging is
            // blind.
            assertTrue(judged, "【甲】" in judged && "小红" !in judged && "小蓝" !in judged)
        }
    }

    /**
     * A recorder pointed at a closed port fails; the chat shows a problem card, and the card's
     * link opens the memory page at the recorder setting.
     */
    @Test fun aRefusedRecorderShowsTheProblemCard() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val dead = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
            // The first fact is learned with the working recorder, and only then is the recorder
            // switched to the dead provider.
            val engine = runBlocking {
                setUp(llm).also { e ->
                    e.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
                    e.handle(Command.SendMessage("c1", "我住在杭州。"))
                    withTimeout(15_000) { e.states.first { it.memories.isNotEmpty() } }
                    e.handle(Command.SaveProvider(ProviderConfig("p2", "关了的服务", "http://127.0.0.1:$dead/v1", "k", models = listOf(ModelInfo("m")))))
                    memory(e) { it.copy(recorderProviderId = "p2", recorderModelId = "m") }
                }
            }
            compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "conv:c1") }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("说点什么…").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("输入框").performTextInput("我喜欢喝乌龙茶。")
            compose.onNodeWithContentDescription("发送").performClick()
            // The card is detected by its link to the model services.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("去模型服务 ›").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("换记录员 ›").performClick()
            // Only the first fact is remembered, because the second went to the refused recorder.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("记住的事（1）").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("记录员用哪个模型").assertExists()
            // The last node with the fact's text is scrolled into view and must be displayed.
            compose.onAllNodesWithText("我住在杭州。").onLast().performScrollTo().assertIsDisplayed()
            engine.settle()
        }
    }

    /**
     * A memory added on the phone after pairing appears on the computer engine.
     */
    @Test fun anAddedMemoryReachesThePairedComputer() = runBlocking {
        val computer = Engine(tmp.newFolder("computer"))
        HostStandIn(computer).use { host ->
            val phone = Engine(tmp.newFolder("phone"))
            val hub = Hub(phone, tmp.newFolder("hub"), "测试手机")
            // pair returns null when pairing succeeds.
            assertNull(hub.pair(host.pairingCode()))
            phone.handle(Command.SyncMemories(MemoryBundle(listOf(MemoryItem("k1", "我住在杭州。", createdAt = 1, updatedAt = 1)))))
            withTimeout(20_000) { computer.states.first { s -> s.memories.any { it.id == "k1" } } }
            hub.unpair()
        }
    }

    /**
     * Using memories in a turn does not bump their timestamps, so the computer's later edit and
     * deletion win the sync and the phone's old copies do not return.
     */
    @Test fun aRecallIsAUseSoEditsAndDeletionsOnTheComputerHold() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val computer = Engine(tmp.newFolder("computer"))
            val phone = setUp(llm)
            // Extraction is off, so the chat turns add no memories of their own.
            memory(phone) { it.copy(autoExtract = false) }
            // 两边都有的记忆；「我住在苏州。」是别的话题的，下面完整记忆那轮用不到它
            val old = MemoryBundle(listOf(MemoryItem("k2", "我住在苏州。", topic = "工作", updatedAt = 1),
                MemoryItem("k1", "我住在杭州。", updatedAt = 1), MemoryItem("k3", "我养了一只猫。", updatedAt = 1)))
            phone.handle(Command.SyncMemories(old))
            computer.handle(Command.SyncMemories(old))
            // 电脑上改一条、删一条；手机还没同步到就聊了一轮，用到的是旧的
            val edited = System.currentTimeMillis()
            // The computer edits k1 and tombstones k3 at the current time, both newer than the
            // shared updatedAt of 1.
            computer.handle(Command.SyncMemories(MemoryBundle(listOf(old.items[1].copy(text = "我住在杭州西湖边。", updatedAt = edited)), listOf(MemoryTombstone("k3", edited)))))
            phone.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false, memoryTopic = "生活")))
            // Full mode with topic 生活 includes k1 and k3 in their old form and leaves k2 out.
            assertTrue("- 我住在杭州。\n- 我养了一只猫。" in turn(phone, llm, "c1", "你好"))
            HostStandIn(computer).use { host ->
                val hub = Hub(phone, tmp.newFolder("hub"), "测试手机")
                assertNull(hub.pair(host.pairingCode()))
                // Polls until MemorySync.same finds both engines holding the same memories and
                // tombstones.
                withTimeout(20_000) { while (!MemorySync.same(bundle(phone), bundle(computer))) delay(100) }
                hub.unpair()
            }
            val synced = phone.state.memories
            // After sync the phone keeps k2 untouched, holds k1 with its edited text and time, and
            // no longer has k3.
            assertEquals(listOf("我住在苏州。" to 1L, "我住在杭州西湖边。" to edited), synced.map { it.text to it.updatedAt })
            // 联想记忆：一样相关的两条，刚用过的在前；聊天不改记忆的时间
            phone.handle(Command.UpdateConversation(phone.state.conversation("c1")!!.copy(memoryTopic = "", memoryMode = "recall")))
            val recall = turn(phone, llm, "c1", "我住在哪？")
            // The two city facts are equally relevant; k1, used in the earlier turn, comes first.
            assertTrue(recall, "- 我住在杭州西湖边。\n- 我住在苏州。" in recall)
            // The recall turn left the memory list, timestamps included, exactly as synced.
            assertEquals(synced, phone.state.memories)
        }
    }

    /**
     * Pairs the live memories with their tombstones, which is what MemorySync.same compares.
     */
    private fun bundle(e: Engine) = MemoryBundle(e.state.memories, e.state.memoryDeleted)

    /**
     * Each call creates a new subfolder, so engines within one test never share storage.
     */
    private suspend fun setUp(llm: OpenAiStub): Engine {
        val engine = Engine(tmp.newFolder())
        // p1 offers both the chat model and the recorder model.
        engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model"), ModelInfo("recorder-model")))))
        engine.handle(Command.SaveMember(Member("m1", "小红", "p1", "stub-model")))
        return engine
    }

    /**
     * Applies f to the current memory settings and saves the whole settings object with only that
     * part replaced.
     */
    private suspend fun memory(engine: Engine, f: (MemorySettings) -> MemorySettings) =
        engine.handle(Command.SaveSettings(engine.state.settings.copy(memory = f(engine.state.settings.memory))))

    /** Sends [said] and waits for the turn's replies; gives the system prompt the model got for it. */
    private suspend fun turn(engine: Engine, llm: OpenAiStub, convId: String, said: String): String {
        // The message count before sending; only messages after it count as this turn's replies.
        val before = engine.snapshot(convId).size
        // One DONE AI reply is expected per member of the conversation.
        val members = engine.state.conversation(convId)!!.memberIds.size
        assertTrue(engine.handle(Command.SendMessage(convId, said)).ok)
        withTimeout(15_000) {
            while (engine.snapshot(convId).drop(before).count { it.role == Role.AI && it.status == MsgStatus.DONE } < members) delay(50)
        }
        // Waits for the turn's background work before reading the stub's requests.
        engine.settle()
        // Locks the stub's request list while searching it, and picks the newest request whose
        // last user text equals what was said.
        val req = synchronized(llm.requests) { llm.requests.last { r -> text(r) == said } }
        // The first message of that request is taken as the system prompt.
        return req["messages"]!!.jsonArray.first().jsonObject["content"]!!.jsonPrimitive.content
    }

    /** The last user text of a request. */
    private fun text(r: JsonObject): String = r["messages"]!!.jsonArray.last { it.jsonObject["role"]!!.jsonPrimitive.content == "user" }
        .jsonObject["content"]!!.let { c -> if (c is JsonArray) c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() } else c.jsonPrimitive.content }
}
