package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.stubs.OpenAiStub
import com.ixratix.jixunying.stubs.WeixinStub
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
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

/** The phone answers WeChat friends (the computer offline) through the WeChat stand-in, with OpenAiStub as the model. */
@RunWith(RobolectricTestRunner::class)
class WeixinTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun text(item: JsonObject) = item["text_item"]!!.jsonObject["text"]!!.jsonPrimitive.content
    /** The turns' requests, without the recorder's, which asks in the background after a turn. */
    private fun OpenAiStub.turns() = synchronized(requests) { requests.filter { "你是记录员" !in it.toString() } }
    private fun channel(friend: String) = "weixin:b1:$friend"

    private fun docx(body: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("word/document.xml"))
            z.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>$body</w:t></w:r></w:p></w:body></w:document>".toByteArray())
        }
    }.toByteArray()

    /** A phone engine with two members, its WeChat settings on [wx], and the computer's shared account b1 imported. */
    private fun phone(llm: OpenAiStub, wx: WeixinStub): Engine = Engine(tmp.newFolder()).also { e ->
        runBlocking {
            e.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k",
                models = listOf(ModelInfo("stub-model"), ModelInfo("stub-image", imageGen = true)))))
            e.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
            e.handle(Command.SaveMember(Member("m2", "老法师", "p1", "stub-model")))
            val s = e.state.settings
            e.handle(Command.SaveSettings(s.copy(services = s.services + mapOf("weixin" to wx.baseUrl, "weixinCdn" to wx.cdnUrl))))
            assertTrue(e.handle(Command.WeixinImport("""{"account":{"botId":"b1","botToken":"t1"},"answerAfter":1}""")).ok)
        }
    }

    @Test fun friendsTextWordFileNewTopicAndDrawingAreAnswered() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm -> WeixinStub().use { wx ->
            val e = phone(llm, wx)
            // No member picked: the first one answers; then with 老法师 picked.
            for ((i, picked) in listOf(emptyList(), listOf("m2")).withIndex()) {
                e.handle(Command.SaveSettings(e.state.settings.copy(weixin = e.state.settings.weixin.copy(memberIds = picked))))
                val (amy, bob) = "amy$i" to "bob$i"
                wx.friendSays(amy, "你好")
                assertEquals(llm.replyTo("你好"), text(wx.itemsTo(amy, 1)[0]))
                assertEquals(picked.ifEmpty { listOf("m1") }, e.state.conversations.single { it.channel == channel(amy) }.memberIds)
                wx.friendSends(bob, "周报.docx", docx("本周把配对做完了"))
                text(wx.itemsTo(bob, 1)[0]).let { assertTrue(it, it.contains("[附件：周报.docx]\n```\n本周把配对做完了")) }
                wx.friendSays(amy, "/新对话")
                assertTrue(text(wx.itemsTo(amy, 2)[1]).startsWith("好，换个新话题"))
                wx.friendSays(amy, "刚才说到哪了")
                assertEquals(llm.replyTo("刚才说到哪了"), text(wx.itemsTo(amy, 3)[2]))
                // the new topic starts without the old talk: the system prompt and this one line
                assertEquals(2, llm.turns().last()["messages"]!!.jsonArray.size)
            }
            // 「画一张……」 comes back as a picture.
            wx.friendSays("amy0", "画一张小猫")
            val image = wx.itemsTo("amy0", 4)[3]
            assertEquals(2, image["type"]!!.jsonPrimitive.content.toInt())
            assertTrue(wx.imageOf(image).copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        } }
    }

    @Test fun memberlessChannelHelpReadFilesAndBackupRules() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm -> WeixinStub().use { wx ->
            val e = phone(llm, wx)
            // A channel conversation left without members is filled when a message comes.
            e.handle(Command.UpdateConversation(Conversation("old", "微信 · 助理", channel = channel("eve"))))
            wx.friendSays("eve", "在吗")
            assertEquals(llm.replyTo("在吗"), text(wx.itemsTo("eve", 1)[0]))
            assertEquals(listOf("m1"), e.state.conversation("old")!!.memberIds)
            // 「/帮助」 answers the usage notes without asking the model.
            val asked = llm.turns().size
            wx.friendSays("eve", "/帮助")
            assertTrue(text(wx.itemsTo("eve", 2)[1]).contains("发「/新对话」开始一个新话题"))
            assertEquals(asked, llm.turns().size)
            // With 读发来的文件 off, the file is not read; the text still is.
            assertTrue(e.handle(Command.WeixinSetReadFiles("b1", false)).ok)
            wx.friendSends("eve", "周报.docx", docx("不该读到"), text = "看看")
            assertEquals(llm.replyTo("看看"), text(wx.itemsTo("eve", 3)[2]))
            // A backup named for another device: this phone waits; named for this one, it answers.
            e.weixin.deviceName = "测试手机"
            assertTrue(e.handle(Command.WeixinSetBackup("b1", "别的手机")).ok)
            while (e.state.weixin.bots.single().status != "电脑离线，由备用设备「别的手机」接着答") kotlinx.coroutines.delay(100)
            wx.friendSays("eve", "轮到谁")
            kotlinx.coroutines.delay(2_500)
            assertEquals(3, wx.sent.count { it["to_user_id"]!!.jsonPrimitive.content == "eve" })
            assertTrue(e.handle(Command.WeixinSetBackup("b1", "测试手机")).ok)
            assertEquals(llm.replyTo("轮到谁"), text(wx.itemsTo("eve", 4)[3]))
        } }
    }
}
