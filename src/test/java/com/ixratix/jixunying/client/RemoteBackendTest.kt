/*
 * Tests the phone side against a computer engine over the relay: it builds a computer Engine whose
 * provider points at OpenAiStub, serves it through HostStandIn, pairs a Hub with it and drives
 * everything through the Hub's remote. The checks run as one session in order, since each needs
 * the pairing, and unpair closes it at the end.
 */
package com.ixratix.jixunying.client

import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.HostChatCodec
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.stubs.HostStandIn
import com.ixratix.jixunying.stubs.OpenAiStub
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A phone's Hub pairs with the stand-in computer over the relay, runs one Command, one streamed reply, a file each way and a device sync. */
@RunWith(RobolectricTestRunner::class)
class RemoteBackendTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun pairsRunsACommandAndStreamsAReply() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val computer = Engine(tmp.newFolder("computer"))
            computer.handle(Command.SaveProvider(ProviderConfig("pc", "电脑上的模型", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            HostStandIn(computer).use { host ->
                val hub = Hub(Engine(tmp.newFolder("phone")), tmp.newFolder("hub"), "测试手机")
                // The test expects pair to return null when pairing works, and a connected remote
                // afterwards.
                assertNull(hub.pair(host.pairingCode()))
                val remote = hub.remote.value!!
                assertTrue(remote.conn.value is ConnState.Connected)

                val r = remote.call(Command.UpdateConversation(Conversation("c1", title = "手机上建的")))
                assertTrue(r.message, r.ok)
                // The call's result can arrive before the state update, so this waits up to ten
                // seconds for c1 to appear in the remote store.
                withTimeout(10_000) { remote.store.state.first { s -> s.conversations.any { it.id == "c1" } } }
                assertTrue(computer.state.conversations.any { it.id == "c1" })

                val parts = StringBuilder()
                val ask = HostChatCodec.request(listOf(buildJsonObject { put("role", "user"); put("content", "你好") }), null, null, null, null)
                // Chunks arrive through a callback, and appends use the same lock as the final
                // read; the joined text must equal the stub's reply to the same prompt.
                val res = remote.callStreaming(Command.HostChat("pc", "stub-model", ask)) { c, _ -> synchronized(parts) { parts.append(c) } }
                assertTrue(res.message, res.ok)
                assertEquals(llm.replyTo("你好"), synchronized(parts) { parts.toString() })

                // A file of three parts goes up and comes back whole.
                val bytes = Random(7).nextBytes(1_200_000)
                val a = remote.upload("图.png", "image/png", bytes)!!
                assertTrue(remote.fileBytes(a.id)!!.contentEquals(bytes))
                // The device sync ran over the same link.
                assertEquals("", withTimeout(20_000) { hub.sync.first { it.lastAt > 0 || it.error.isNotEmpty() } }.error)
                hub.unpair()
            }
        }
    }
}
