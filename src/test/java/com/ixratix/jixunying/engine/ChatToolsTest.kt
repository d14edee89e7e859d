/*
 * Tests the engine's tools end to end: each test builds an Engine on a fresh folder with one
 * provider backed by OpenAiStub, member m1 and conversation c1, sends messages through
 * SendMessage, then checks the reply, its tools and attachments, the stored files and the requests
 * the stub recorded. say and draw start listening for the finished message before sending and
 * require it to end DONE; turn and toolResult pick out the request and tool output to inspect.
 */
package com.ixratix.jixunying.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.ImageGenSettings
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.ImageTuning
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SearchMode
import com.ixratix.jixunying.stubs.OpenAiStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.annotation.GraphicsMode

/** The chat turn's tools (drawing, editing, Office files, document search), search mode and video context, through SendMessage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatToolsTest {
    /**
     * Gives each engine its own folder, deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The tests vary preset to change which drawing model and search the engine picks; web search
     * starts off on c1.
     */
    private fun engine(llm: OpenAiStub, preset: String = "") = Engine(tmp.newFolder()).also { e ->
        runBlocking {
            e.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", llm.baseUrl, "k", preset, models = listOf(ModelInfo("stub-model")))))
            e.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
            e.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
        }
    }

    /** Sends [text] and waits for the member's answer to finish. */
    private fun Engine.say(text: String, files: List<Attachment> = emptyList()): Message = runBlocking {
        // Started UNDISPATCHED so the collector subscribes before SendMessage runs; a quick reply
        // could otherwise be emitted and missed.
        val done = async(start = CoroutineStart.UNDISPATCHED) {
            // Streaming updates are skipped; the first later upsert from m1 is the finished
            // answer.
            events.first { e -> e is Event.MessageUpsert && e.message.senderId == "m1" && e.message.status != MsgStatus.STREAMING }
        }
        // SendMessage only has to be accepted; the answer itself comes through events.
        assertTrue(handle(Command.SendMessage("c1", text, files)).ok)
        (withTimeout(20_000) { done.await() } as Event.MessageUpsert).message.also { assertEquals(it.error, MsgStatus.DONE, it.status); settle() }
    }

    /** The turn's last request (the recorder may ask after it, in the background). */
    private fun OpenAiStub.turn(): JsonObject = synchronized(requests) { requests.last { "你是记录员" !in it.toString() } }

    /**
     * The last message of the turn's request must be a tool message; its content is what the tool
     * gave back to the model.
     */
    private fun OpenAiStub.toolResult(): String = turn()["messages"]!!.jsonArray.last().jsonObject
        .also { assertEquals("tool", it["role"]!!.jsonPrimitive.content) }["content"]!!.jsonPrimitive.content

    @Test fun drawingModelsComeFromThePlatform() {
        // Providers default to key k and one URL; only the preset, key and listed models vary.
        fun p(id: String, preset: String, key: String = "k", models: List<String> = emptyList(), url: String = "https://x") =
            ProviderConfig(id, id, url, key, preset, models = models.map { ModelInfo(it) })
        val c = ImagePick.candidates(listOf(
            p("zhipu", "zhipu"), p("qwen", "qianwen", models = listOf("qwen-image-3.0", "qwen-plus")),
            p("ark", "custom", models = listOf("doubao-seedream-4-0", "doubao-pro")), p("deepseek", "deepseek"), p("nokey", "minimax", key = ""),
        )).map { "${it.providerId}/${it.modelId}/${it.inferred}" }
        // zhipu gets an inferred model; qwen keeps its listed image model and gains an inferred
        // one; ark keeps only its listed image model; deepseek adds nothing and the provider with
        // an empty key is left out. Chat models such as qwen-plus and doubao-pro are never
        // offered.
        assertEquals(listOf("zhipu/cogview-3-flash/true", "qwen/qwen-image-3.0/false", "qwen/wan2.7-image/true", "ark/doubao-seedream-4-0/false"), c)
    }

    @Test fun drawsFromAChatWithThePlatformsModel() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm, preset = "zhipu")
            // With the zhipu preset and no image model listed, the inferred model paints.
            val reply = e.say("画一张戴帽子的小猫")
            // The picture arrives as a separate message from the painter, not inside the reply.
            val painter = e.snapshot("c1").single { it.senderId == PAINTER_ID }
            assertEquals(MsgStatus.DONE, painter.status)
            val img = painter.attachments.single { it.kind == AttachmentKind.GENERATED_IMAGE }
            // The stored bytes must decode as an image.
            assertTrue(BitmapFactory.decodeByteArray(e.storage.fileBytes(img.id), 0, img.size.toInt()) != null)
            // The tool note must end with the model name and the free tag.
            assertTrue(reply.tools.single { it.kind == "draw_image" }.note.endsWith("cogview-3-flash · 免费"))
            // The model is told through the tool result that the drawing is done.
            assertTrue(llm.toolResult(), "画好了" in llm.toolResult())
        }
    }

    @Test fun drawingIsPlannedByImageTuningAndFollowsTheSettingsAndTheWords() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm)
            // Adds two image models to p1 so the planner has a choice.
            runBlocking { e.handle(Command.SaveProvider(e.state.provider("p1")!!.copy(models = listOf("stub-model", "cogview-4", "qwen-image-3.0").map { ModelInfo(it) }))) }
            // Reads one field of the most recent image request the stub received.
            fun sent(key: String) = synchronized(llm.images) { llm.images.last()[key]!!.jsonPrimitive.content }
            // 说一句画一张：跳过放弃了的 cogview-4，请求按 ImageTuning 补审美和负面提示词、放大到目标像素
            val reply = e.say("画一张二十岁女孩的写真")
            // The plan for the prompt the tool is expected to send; the request must match it
            // field for field, with 2048x2048 as the size.
            val plan = ImageTuning.plan("qwen-image-3.0", "一张二十岁女孩的写真")
            assertEquals(listOf("qwen-image-3.0", plan.prompt, plan.negative, "2048x2048"), listOf("model", "prompt", "negative_prompt", "size").map(::sent))
            // The plan must have added words and put the face negative prompt in.
            assertTrue(plan.added.isNotEmpty() && ImageTuning.NEGATIVE_FACE in plan.negative!!)
            assertEquals("测试服务 · qwen-image-3.0 · 免费", reply.tools.single { it.kind == "draw_image" }.note)
            // 画图按钮：话里点了名的放弃型号照用；设置里选了的按设置的模型和大小
            e.draw("用 cogview-4 画一只猫")
            assertEquals("cogview-4", sent("model"))
            // Once settings pick a model and size, the button follows them for text that names no
            // model.
            runBlocking { e.handle(Command.SaveSettings(e.state.settings.copy(imageGen = ImageGenSettings("p1", "cogview-4", "1536x1024")))) }
            val painter = e.draw("一只小狗")
            assertEquals(listOf("cogview-4", "1536x1024"), listOf("model", "size").map(::sent))
            assertEquals("测试服务 · cogview-4 · 免费", painter.tools.single().note)
        }
    }

    /** Sends [text] with the 画图 button and waits for the painter's message. */
    private fun Engine.draw(text: String): Message = runBlocking {
        // Same pattern as say, but sets drawImage and waits for the painter's message.
        val done = async(start = CoroutineStart.UNDISPATCHED) {
            events.first { e -> e is Event.MessageUpsert && e.message.senderId == PAINTER_ID && e.message.status != MsgStatus.STREAMING }
        }
        assertTrue(handle(Command.SendMessage("c1", text, drawImage = true)).ok)
        (withTimeout(20_000) { done.await() } as Event.MessageUpsert).message.also { assertEquals(it.error, MsgStatus.DONE, it.status); settle() }
    }

    @Test fun writesWordAndExcelFilesIntoTheReply() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm)
            // A docx is a zip, so the request text is looked for in its word/document.xml entry.
            val word = e.say("把周报写成一份 Word 文件").attachments.single()
            assertEquals("周报.docx", word.name)
            // generateSequence advances the zip stream to that entry, after which readBytes reads
            // just its bytes.
            val xml = ZipInputStream(e.storage.fileBytes(word.id).inputStream()).use { z ->
                generateSequence { z.nextEntry }.first { it.name == "word/document.xml" }; z.readBytes().decodeToString()
            }
            assertTrue(xml, "把周报写成一份 Word 文件" in xml)
            // The file name comes from the request text, and the cells are checked through the
            // stored text.
            val sheet = e.say("把开支做成表格：房租，水电").attachments.single()
            assertEquals("开支.xlsx", sheet.name)
            assertTrue(llm.toolResult(), "开支.xlsx" in llm.toolResult())
            assertTrue(e.storage.fileText(sheet.id)!!.contains("水电"))
        }
    }

    @Test fun editsAnAttachedImageToBlackAndWhite() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm)
            // An 8 by 6 solid red PNG as the input image.
            val red = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val a = Attachment("img1", "红.png", "image/png", red.size.toLong(), AttachmentKind.IMAGE)
            // Stored before sending so the attachment resolves.
            e.storage.putFile(a, red, null)
            val reply = e.say("把这张图改成黑白的", listOf(a))
            val made = reply.attachments.single { it.kind == AttachmentKind.GENERATED_IMAGE }
            val bmp = BitmapFactory.decodeByteArray(e.storage.fileBytes(made.id), 0, made.size.toInt())
            val px = bmp.getPixel(3, 3)
            // Gray means equal channels, and the level must fall between 60 and 90.
            assertTrue("gray: ${Integer.toHexString(px)}", Color.red(px) == Color.green(px) && Color.green(px) == Color.blue(px) && Color.red(px) in 60..90)
            assertTrue(reply.tools.single { it.kind == "edit_image" }.ok)
        }
    }

    @Test fun searchesIndexedDocuments() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm)
            // One text file whose name and content the search must both return.
            val dir = tmp.newFolder("docs").also { File(it, "第三季度周报.txt").writeText("本周完成了登录页") }
            runBlocking {
                e.handle(Command.SaveSettings(e.state.settings.copy(docs = e.state.settings.docs.copy(folders = listOf(dir.path)))))
                // The folder has to be scanned before the search tool can find anything.
                assertTrue(e.handle(Command.DocScan).ok)
            }
            val reply = e.say("找一下我那份周报")
            assertTrue(reply.tools.single { it.kind == "search_docs" }.ok)
            assertTrue(llm.toolResult(), "第三季度周报.txt" in llm.toolResult() && "登录页" in llm.toolResult())
        }
    }

    @Test fun searchModeDecidesBetweenThePlatformsOwnSearchAndTheEngine() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm, preset = "qianwen")
            // Turns web search on for c1 so a search path is chosen.
            runBlocking { e.handle(Command.UpdateConversation(e.state.conversation("c1")!!.copy(webSearch = true))) }
            fun offered(r: JsonObject) = r["tools"]?.jsonArray.orEmpty().map { it.jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content }
            e.say("今天有什么新闻？")
            // With the qianwen preset the platform's own search flag is set and no web_search tool
            // is offered.
            assertEquals("true", llm.turn()["enable_search"]?.jsonPrimitive?.content)
            assertTrue("web_search" !in offered(llm.turn()))
            // ENGINE_ONLY flips both: the flag is gone and the web_search tool is offered.
            runBlocking { e.handle(Command.SaveSettings(e.state.settings.copy(searchMode = SearchMode.ENGINE_ONLY))) }
            e.say("今天有什么新闻？")
            assertEquals(null, llm.turn()["enable_search"])
            assertTrue("web_search" in offered(llm.turn()))
        }
    }

    @Test fun anAttachedVideoReachesTheModelAsItsTranscript() {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = engine(llm)
            // A video attachment of four bytes, with its transcript stored as the file's text.
            val a = Attachment("v1", "会议.mp4", "video/mp4", 4, AttachmentKind.DOCUMENT)
            e.storage.putFile(a, byteArrayOf(0, 0, 0, 0), "大家好，今天讨论预算。")
            e.say("这段视频说了什么？", listOf(a))
            val sent = llm.turn()["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content
            // The transcript goes in under a video marker, and the generic attachment marker must
            // not appear.
            assertTrue(sent, "[视频：会议.mp4" in sent && "大家好，今天讨论预算。" in sent && "[附件" !in sent)
        }
    }
}
