package com.ixratix.jixunying.engine

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.MediaPick
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.VideoPick
import com.ixratix.jixunying.stubs.OpenAiStub
import com.ixratix.jixunying.stubs.VideoStub
import com.ixratix.jixunying.ui.App
import com.ixratix.jixunying.ui.quietPlatform
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.delay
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 开始算 on the semantic page computes the docs' vectors at once; 做视频 runs a task on the video stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class MediaIndexTest {
    /**
     * Hosts App inside each test; setContent is called only after the engine has been configured.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * Every Engine, hub and document folder is created under this folder, which JUnit deletes
     * after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Two folders with one short file each are indexed from the UI alone; the only provider is
     * saved with presetId "zhipu", and the cost records later show the embed work booked to it.
     */
    @Test fun startComputingFillsTheDocsIndexWithoutAChat() {
        OpenAiStub(emptyList()).use { llm ->
            val engine = Engine(tmp.newFolder("engine"))
            // Each folder holds one file with its own distinct text, so a hit on both names can
            // only come from both folders being indexed.
            val a = tmp.newFolder("工作").also { File(it, "a.txt").writeText("苹果园今年的收成很好") }
            val b = tmp.newFolder("旅行").also { File(it, "b.txt").writeText("香蕉船在海上漂了三天") }
            runBlocking {
                engine.handle(Command.SaveProvider(ProviderConfig("z", "智谱", llm.baseUrl, "k", presetId = "zhipu")))
                val s = engine.state.settings
                // Copies the current settings and replaces only the docs folder list, leaving
                // every other setting as the engine created it.
                engine.handle(Command.SaveSettings(s.copy(docs = s.docs.copy(folders = listOf(a.path, b.path)))))
            }
            // The third argument opens the app on the semantic settings page; Hub wraps the same
            // engine, so whatever the UI starts can be checked through engine.docs afterwards.
            compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "settings:SEMANTIC") }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("我的文档按意思搜").fetchSemanticsNodes().isNotEmpty() }
            // Clicks the second toggleable node on the page, which the test relies on to turn on
            // document search before 开始算 appears; a new switch placed above it would change what
            // gets clicked.
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("开始算").fetchSemanticsNodes().isNotEmpty() }
            // Lets the page settle before clicking the button.
            compose.waitForIdle()
            compose.onNodeWithText("开始算").performClick()
            // Two files of one segment each give the expected 2 / 2 count, and the label only
            // reaches it once both are computed.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("已算 2 / 2 段").fetchSemanticsNodes().isNotEmpty() }
            // The chat stub has recorded no request at all, while the embed entry checked below is
            // booked to provider z, so indexing happened without any chat call.
            assertTrue(llm.requests.isEmpty())
            // 两个文件夹里的文件都找得到
            val hits = runBlocking { engine.docs.search("苹果园 香蕉船", 5) }
            assertEquals(setOf("a.txt", "b.txt"), hits.map { it.name }.toSet())
            assertTrue(engine.costs.records().any { it.kind == "embed" && it.providerId == "z" })
        }
    }

    @Test fun makeVideoGivesAVideoInTheChatAndMediaAreBookedByMediaPick() {
        VideoStub().use { video ->
            OpenAiStub(emptyList()).use { llm ->
                val engine = Engine(tmp.newFolder("engine"))
                // The setup and the first generation run in one blocking block that returns the
                // finished video message.
                val done = runBlocking {
                    // 画图的服务不在本机地址上（本机的算免费），经设置里的代理到替身
                    engine.handle(Command.SaveSettings(engine.state.settings.copy(proxy = llm.baseUrl.removeSuffix("/v1"))))
                    engine.handle(Command.SaveProvider(ProviderConfig("c", "自定义画图", "http://paint.test/v1", "k", presetId = "custom",
                        models = listOf(ModelInfo("stub-model"), ModelInfo("stub-paint", imageGen = true)))))
                    // 千问平台排在后面：它也有画图模型，但指向视频替身
                    engine.handle(Command.SaveProvider(ProviderConfig("q", "千问AI平台", video.baseUrl, "k", presetId = "qianwen")))
                    // The member chats through provider c's stub-model, so ordinary replies come
                    // from the chat stub.
                    engine.handle(Command.SaveMember(Member("m1", "小助手", "c", "stub-model")))
                    engine.handle(Command.UpdateConversation(Conversation("c1", memberIds = listOf("m1"), webSearch = false)))
                    // ok only means the command was accepted; the video arrives later as a
                    // separate message.
                    assertTrue(engine.handle(Command.SendMessage("c1", "一只猫在海边跑", makeVideo = true)).ok)
                    // Polls every 200 ms until some message from VIDEO_ID has any status other
                    // than STREAMING.
                    withTimeout(40_000) { while (engine.snapshot("c1").none { it.senderId == VIDEO_ID && it.status != MsgStatus.STREAMING }) delay(200) }
                    engine.snapshot("c1").first { it.senderId == VIDEO_ID }
                }
                // Passing done.error as the assertion message shows the engine's error text when
                // the video did not finish.
                assertEquals(done.error, MsgStatus.DONE, done.status)
                val clip = done.attachments.single()
                assertEquals("video/mp4", clip.mime)
                // The video service received exactly one task, and its input.prompt is the chat
                // text unchanged.
                assertEquals("一只猫在海边跑", video.submitted.single()["input"]!!.jsonObject["prompt"]!!.jsonPrimitive.content)
                // The billing name comes from the model and the resolution; the booked video cost
                // must equal videoCost for provider q with that name and 5, within 1e-9.
                val billing = VideoPick.billingModel("wan3.0-video", "480P")
                val booked = engine.costs.records().single { it.kind == "video" }
                assertEquals(MediaPick.videoCost(engine.state, "q", billing, 5), booked.cost, 1e-9)

                // 画一张：价钱查不到的模型按保守值记账
                runBlocking {
                    assertTrue(engine.handle(Command.SendMessage("c1", "画一只猫", drawImage = true)).ok)
                    // Same wait pattern as for the video, keyed on PAINTER_ID.
                    withTimeout(20_000) { while (engine.snapshot("c1").none { it.senderId == PAINTER_ID && it.status != MsgStatus.STREAMING }) delay(200) }
                }
                // Exactly one image record exists, and it carries the fixed UNKNOWN_IMAGE amount.
                assertEquals(MediaPick.UNKNOWN_IMAGE, engine.costs.records().single { it.kind == "image" }.cost, 1e-9)

                // Reopens the app on the conversation and looks for the clip's file name as a
                // substring in the unmerged tree.
                compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "conv:c1") }
                compose.waitUntil(10_000) { compose.onAllNodesWithText(clip.name, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                // Waits for the engine's background work before the temporary folders go away.
                engine.settle()
            }
        }
    }

    /**
     * Checks three things: a reference clip that is too long is refused before anything is sent;
     * six pictures are uploaded and those past the free allowance are charged; and regenerating
     * resends the same prompt and media.
     */
    @Test fun referenceMediaAreCheckedBeforeUploadAndPicturesPastTheFreeOnesAreBooked() {
        VideoStub().use { video ->
            val engine = Engine(tmp.newFolder("engine"))
            val dir = tmp.newFolder("素材")
            // 20 秒的参考视频：moov/mvhd，timescale 1000
            val clip = File(dir, "长.mp4").apply { writeBytes(ByteBuffer.allocate(36).putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(20_000).array()) }
            // Six one-byte files named 图1.png to 图6.png; the assertions below depend only on how
            // many there are.
            val pics = (1..6).map { File(dir, "图$it.png").apply { writeBytes(byteArrayOf(it.toByte())) } }
            // Counts finished video messages, sends the prompt followed by a list of local paths,
            // waits until one more finished video message exists, and returns the newest.
            fun make(files: List<File>) = runBlocking {
                val before = engine.snapshot("c1").count { it.senderId == VIDEO_ID }
                // Each file is listed on its own "- path" line under the attachment line.
                assertTrue(engine.handle(Command.SendMessage("c1", "一只猫在海边跑\n\n附上的文件 / 文件夹（在这台电脑上）：\n" + files.joinToString("\n") { "- ${it.path}" }, makeVideo = true)).ok)
                withTimeout(40_000) { while (engine.snapshot("c1").count { it.senderId == VIDEO_ID && it.status != MsgStatus.STREAMING } == before) delay(200) }
                engine.snapshot("c1").last { it.senderId == VIDEO_ID }
            }
            runBlocking {
                // 不在本机地址上（本机的算免费），经设置里的代理到替身
                engine.handle(Command.SaveSettings(engine.state.settings.copy(proxy = video.baseUrl.removeSuffix("/api/v1"))))
                engine.handle(Command.SaveProvider(ProviderConfig("q", "千问AI平台", "http://video.test/api/v1", "k", presetId = "qianwen")))
            }
            // The clip's 20 seconds exceed the 15-second cap, and the message fails with exactly
            // this text.
            assertEquals("参考视频加起来最长 15 秒，现在 20 秒", make(listOf(clip)).error)
            // The rejection happens before any task or upload reaches the stub.
            assertTrue(video.submitted.isEmpty() && video.uploaded.isEmpty())
            val made = make(pics)
            assertEquals(MsgStatus.DONE, made.status)
            // All six pictures are uploaded, one upload each.
            assertEquals(6, video.uploaded.size)
            val billing = VideoPick.billingModel("wan3.0-video", "480P", "图片")
            // With n free images for this model, 6 − n are charged; if n were 4, two pictures
            // would be booked.
            val extra = 6 - VideoPick.freeImages("wan3.0-video")
            // The single record under the picture billing name must equal imageCost times that
            // count.
            assertEquals(MediaPick.imageCost(engine.state, "q", billing) * extra, engine.costs.records().single { it.model == billing }.cost, 1e-9)
            // 提示词只是标记前的话，文件作参考素材另传；重新生成沿用同样的
            runBlocking {
                assertTrue(engine.handle(Command.Regenerate("c1", made.id)).ok)
                // Waits until the stub holds a second task and the newest message is no longer
                // streaming.
                withTimeout(40_000) { while (video.submitted.size < 2 || engine.snapshot("c1").last().status == MsgStatus.STREAMING) delay(200) }
            }
            // Both the first task and the regenerated one carry the same prompt and all six media
            // entries.
            for (task in video.submitted) {
                assertEquals("一只猫在海边跑", task["input"]!!.jsonObject["prompt"]!!.jsonPrimitive.content)
                assertEquals(6, task["input"]!!.jsonObject["media"]!!.jsonArray.size)
            }
            compose.setContent { App(Hub(engine, tmp.newFolder("hub"), "测试机"), quietPlatform(), "costs") }
            // The costs page lists the charge under the provider name joined to the billing model.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("千问AI平台 · $billing").fetchSemanticsNodes().isNotEmpty() }
            engine.settle()
        }
    }
}
