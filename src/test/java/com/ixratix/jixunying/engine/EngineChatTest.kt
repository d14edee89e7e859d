/*
 * Drives chat conversations through Engine.handle against an OpenAiStub model. Each test saves a
 * provider and members, sets up a conversation and sends a message, then waits for the AI reply
 * either on Engine.events or by polling snapshot. Assertions then check the streamed pieces, the
 * usage figures, titles and other state, the cost ledger, and the request bodies the server
 * recorded. One test restarts an Engine on the same folder to prove state is saved; others cover
 * council mode and the trimmed history and tools for local models; the last checks the lunar date
 * helpers without any engine.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.OpenAiStub
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One chat turn through Engine.handle(SendMessage) against the stand-in model service; state survives a restart. */
@RunWith(RobolectricTestRunner::class)
class EngineChatTest {
    /**
     * A fresh folder per test keeps engines from seeing each other's saved state.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sendMessageStreamsTheReplyAndItsUsageIntoTheState() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val dir = tmp.newFolder("engine")
            val engine = Engine(dir)
            assertTrue(engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k"))).ok)
            // FetchModels asks the server for its model list and stores it on the provider,
            // replacing a hand-written list.
            assertTrue(engine.handle(Command.FetchModels("p1")).ok)
            assertEquals(listOf("stub-model"), engine.state.provider("p1")!!.models.map { it.id })
            engine.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
            // webSearch is off so the turn is one plain model call.
            engine.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))

            val pieces = mutableListOf<String>()
            // The collector starts UNDISPATCHED so it is already subscribed before SendMessage
            // runs and sees every streamed piece.
            val watch = launchCollect(engine, pieces)
            // Also started UNDISPATCHED, so it is already collecting before the message is sent; a
            // collector that started later could miss a DONE event emitted before it subscribed.
            val doneAt = async(start = CoroutineStart.UNDISPATCHED) {
                engine.events.first { e -> e is Event.MessageUpsert && e.message.role == Role.AI && e.message.status == MsgStatus.DONE }
            }
            val r = engine.handle(Command.SendMessage("c1", "今天几号？"))
            assertTrue(r.message, r.ok)
            val done = withTimeout(15_000) { doneAt.await() } as Event.MessageUpsert
            watch.cancel()
            val reply = done.message
            assertEquals(llm.replyTo("今天几号？"), reply.content)
            // More than one STREAMING upsert shows the reply arrived in several pieces rather than
            // in one block.
            assertTrue("streamed in pieces: $pieces", pieces.size > 1)
            val usage = reply.usage!!
            // Completion usage is expected to equal the reply's length in characters, and for a
            // single turn lastPrompt equals prompt.
            assertEquals(reply.content.length, usage.completion)
            assertTrue(usage.prompt > 0 && usage.lastPrompt == usage.prompt)
            // 系统提示里带着今天的日期
            val sys = llm.requests.first()["messages"]!!.jsonArray.first().jsonObject["content"]!!.jsonPrimitive.content
            // Today.md formats the current date, which must appear in the system message of the
            // first request.
            assertTrue(sys, Today.md(LocalDate.now()) in sys)
            // 第一句话成了对话标题，用量进了账本
            withTimeout(5_000) { engine.states.first { s -> s.conversation("c1")?.title == "今天几号？" } }
            // The ledger must hold a record for this provider whose output matches the reply's
            // completion count.
            assertTrue(engine.costs.records().any { it.providerId == "p1" && it.output == usage.completion })

            // 重启：状态和消息都从文件读回来
            val again = Engine(dir)
            assertEquals("小助手", again.state.member("m1")?.name)
            assertEquals(listOf(Role.USER, Role.AI), again.snapshot("c1").map { it.role })
            assertEquals(reply.content, again.snapshot("c1").last().content)
            engine.settle()
        }
    }

    @Test fun councilAnswersThenTheChairSumsUp() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val engine = Engine(tmp.newFolder("council"))
            engine.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            engine.handle(Command.SaveMember(Member("a", "甲助手", "p1", "stub-model")))
            engine.handle(Command.SaveMember(Member("b", "乙助手", "p1", "stub-model")))
            engine.handle(Command.UpdateConversation(Conversation("g", memberIds = listOf("a", "b"), webSearch = false, council = true)))
            // Subscribed before sending so the chair's final upsert cannot be missed.
            val chairDone = async(start = CoroutineStart.UNDISPATCHED) {
                engine.events.first { e -> e is Event.MessageUpsert && e.message.senderId == CHAIR_ID && e.message.status != MsgStatus.STREAMING }
            }
            assertTrue(engine.handle(Command.SendMessage("g", "一加一等于几？")).ok)
            val chair = (withTimeout(20_000) { chairDone.await() } as Event.MessageUpsert).message
            assertEquals(MsgStatus.DONE, chair.status)
            // 两位各答一次、各评一次，主席再写一次（记录员在后台另问，不算）
            val answers = engine.snapshot("g").filter { it.role == Role.AI && it.senderId != CHAIR_ID }
            assertEquals(setOf("a", "b"), answers.map { it.senderId }.toSet())
            assertTrue(answers.all { it.content == llm.replyTo("一加一等于几？") })
            engine.settle()
            // Two answers, two reviews and one chair summary make 5 requests; requests carrying
            // the recorder prompt are left out, and the list is read under its own lock because
            // the server adds to it from other threads.
            assertEquals(5, synchronized(llm.requests) { llm.requests.count { "你是记录员" !in it.toString() } })
        }
    }

    @Test fun aLocalModelGetsTheSlimHistoryAndToolsUnlessItsMemberSaysNo() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = Engine(tmp.newFolder("slim"))
            // presetId "ollama" makes this provider local; the second provider uses the same
            // server but without that preset.
            e.handle(Command.SaveProvider(ProviderConfig("local", "Ollama", llm.baseUrl, presetId = "ollama", models = listOf(ModelInfo("stub-model")))))
            e.handle(Command.SaveProvider(ProviderConfig("cloud", "云上", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            // 本地的、本地但不瘦身的、云上的：同样十句历史、同样给了文件夹
            val sent = listOf(Member("a", "本地", "local", "stub-model"), Member("b", "不瘦", "local", "stub-model", slim = false),
                Member("c", "云上", "cloud", "stub-model")).map { m ->
                e.handle(Command.SaveMember(m))
                // grantedPaths gives each conversation a folder, so file tools can be offered.
                e.handle(Command.UpdateConversation(Conversation(m.id, memberIds = listOf(m.id), webSearch = false, grantedPaths = listOf(tmp.root.path))))
                // Ten earlier messages alternate user and AI, starting with the user at i = 0.
                repeat(10) { i -> e.addMessage(Message("${m.id}$i", m.id, if (i % 2 == 0) Role.USER else Role.AI, if (i % 2 == 0) "user" else m.id, "第 $i 句", i + 1L)) }
                e.handle(Command.SendMessage(m.id, "再说一句"))
                // Polls until the server's reply to the new text shows up in this conversation.
                withTimeout(15_000) { while (e.snapshot(m.id).none { it.content == llm.replyTo("再说一句") }) kotlinx.coroutines.delay(50) }
                // Takes the latest request carrying the new text that is not a recorder request.
                val body = synchronized(llm.requests) { llm.requests.last { "再说一句" in it.toString() && "你是记录员" !in it.toString() } }
                (body["messages"]!!.jsonArray.size - 2) to body["tools"]!!.jsonArray.map { it.jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content }
            }
            // The trimmed local member sends SLIM_HISTORY earlier messages and only tools from
            // SLIM_TOOLS.
            assertEquals(SLIM_HISTORY, sent[0].first)
            assertTrue(sent[0].second.toString(), sent[0].second.isNotEmpty() && sent[0].second.all { it in SLIM_TOOLS })
            // The untrimmed local member and the cloud member both send all 10 earlier messages
            // and get the full toolset, including write_word.
            for ((earlier, tools) in sent.drop(1)) assertTrue("$earlier $tools", earlier == 10 && "write_word" in tools)
            e.settle()
        }
    }

    @Test fun lunarDatesRoundTrip() {
        val d = LocalDate.of(2026, 2, 17)   // 丙午年正月初一
        assertEquals("正月初一", Today.lunarText(d))
        // fromLunar with lunar year, month 1, day 1 and not a leap month must return the same
        // Gregorian date.
        assertEquals(d, Today.fromLunar(2026, 1, 1, false))
        assertEquals("星期二", Today.weekName(d))
        // 乙巳年腊月十五落在公历 2026 年，年初提前几天照样提醒
        assertEquals("3 天后（2月2日 星期一）", DateMentions.soon("农历2025年腊月十五交房", LocalDate.of(2026, 1, 30)))
    }
}

/** Collects the streamed content of AI messages, one entry per pushed piece. */
private fun CoroutineScope.launchCollect(engine: Engine, out: MutableList<String>) = launch(start = CoroutineStart.UNDISPATCHED) {
    engine.events.collect { e ->
        if (e is Event.MessageUpsert && e.message.role == Role.AI && e.message.status == MsgStatus.STREAMING) synchronized(out) { out += e.message.content }
    }
}
