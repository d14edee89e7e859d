/*
 * A computer Engine behind HostStandIn holds a Code conversation on a temp project; a phone Hub
 * pairs with it, switches to remote and shows that conversation, so every click on the phone has
 * to reach the computer. onPhone() builds the project (one command file, one note), enables phone
 * access and a memory, creates the conversation, pairs, opens the "code:" route, runs the test
 * block, then lets the computer settle and unpairs. The tests cover the composer's command and
 * file lists, an approved background command being read and stopped, settings landing in the
 * computer's spec, memory off, and the stuck watch.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.settle
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.MemoryItem
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.HostStandIn
import com.ixratix.jixunying.stubs.OpenAiStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A phone paired with the computer works a Code conversation there (a built-in model on OpenAiStub): the composer's lists, a background command, the session's settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CodeScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Matches by substring, so partial texts such as a command output line count.
     */
    private fun sees(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The computer's Code conversation on a project holding a command and a note, shown on the paired phone. */
    private fun onPhone(llm: OpenAiStub, block: (pc: Engine, convId: String, hub: Hub, proj: File) -> Unit) {
        val pc = Engine(tmp.newFolder("pc"))
        val proj = tmp.newFolder("proj")
        File(proj, ".claude/commands").mkdirs()
        // $ARGUMENTS is the placeholder that picking the command later fills, here with nothing.
        File(proj, ".claude/commands/hello.md").writeText("把「\$ARGUMENTS」写进 greet.txt")
        // notes.txt is the file the "@" list should offer.
        File(proj, "notes.txt").writeText("笔记")
        val convId = runBlocking {
            pc.handle(Command.SaveProvider(ProviderConfig("p", "测试服务", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            // The memory line is later searched for in model requests to prove that memory off
            // sends none.
            pc.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(allowPhone = true)), memories = listOf(MemoryItem("k1", "我住在杭州。"))) }
            // CodeCreate's data is the new conversation id used by the route and by state lookups.
            pc.handle(Command.CodeCreate(proj.path, "p", "stub-model")).data
        }
        HostStandIn(pc).use { host ->
            val hub = Hub(Engine(tmp.newFolder("phone")), tmp.newFolder("hub"), "测试机")
            // pair and switchToRemote return null on success, so any non-null value fails the
            // test.
            assertNull(runBlocking { hub.pair(host.pairingCode()) })
            assertNull(hub.switchToRemote())
            compose.setContent { App(hub, quietPlatform(), "code:$convId") }
            sees("说说要改什么")
            block(pc, convId, hub, proj)
            // The computer settles before unpairing so its running work ends inside the test.
            pc.settle()
            hub.unpair()
        }
    }

    @Test fun composerListsCommandsAndFilesAndABackgroundCommandStops() = OpenAiStub(listOf("stub-model")).use { llm ->
        onPhone(llm) { pc, convId, _, _ ->
            val box = compose.onNodeWithContentDescription("输入框")
            // A lone "/" opens the command list, holding /review besides the project's /hello.
            box.performTextInput("/")
            sees("/review")
            compose.onNodeWithText("/hello").performClick()
            // Picking /hello puts its template in the box with $ARGUMENTS empty.
            box.assert(hasText("把「」写进 greet.txt"))
            box.performTextClearance()
            // "@no" narrows the file list to notes.txt; picking it inserts "@notes.txt " with a
            // trailing space.
            box.performTextInput("@no")
            sees("notes.txt")
            compose.onAllNodesWithText("notes.txt")[0].performClick()
            box.assert(hasText("@notes.txt "))
            box.performTextClearance()
            // The command prints its marker then sleeps 30 s, so it is still running when "停" is
            // pressed.
            box.performTextInput("后台跑 printf 结果%s 4002; sleep 30")
            compose.onNodeWithText("发").performClick()
            // Running a command waits for approval, and only one run is allowed.
            sees("允许这一次")
            compose.onNodeWithText("允许这一次").performClick()
            sees("输出")
            compose.onNodeWithText("输出").performClick()
            // 输出只在打开和点刷新时取
            repeat(20) { if (compose.onAllNodesWithText("结果4002", substring = true).fetchSemanticsNodes().isEmpty()) { compose.onNodeWithText("刷新").performClick(); Thread.sleep(500) } }
            sees("结果4002")
            compose.onNodeWithText("好了").performClick()
            compose.onNodeWithText("停").performClick()
            // Stopping is checked on the computer: no background job of the conversation is
            // running.
            compose.waitUntil(10_000) { pc.state.conversation(convId)!!.background.none { it.running } }
        }
    }

    @Test fun settingsReachTheComputersSpecAndMemoryOffSendsNone() = OpenAiStub(listOf("stub-model")).use { llm ->
        onPhone(llm) { pc, convId, hub, proj ->
            fun spec() = pc.state.conversation(convId)!!.code!!
            compose.onNodeWithText("设定").performClick()
            compose.onNodeWithText("开放一切").performScrollTo().performClick()
            compose.onNodeWithText("开发").performScrollTo().performClick()
            // The team has to reach the phone's remote store before the next choice is clicked.
            compose.waitUntil(10_000) { hub.remote.value!!.store.state.value.conversation(convId)!!.code!!.team.isNotEmpty() }
            compose.onNodeWithText("测试").performScrollTo().performClick()
            compose.onNodeWithText("开发流程").performScrollTo().performClick()
            compose.onNodeWithText(CodeSpec.effortLabel("")).performScrollTo().performClick()
            compose.onNodeWithText(CodeSpec.effortLabel("high")).performClick()
            // Replacing the path with a missing folder shows an error instead of switching.
            compose.onNodeWithText(proj.path).performScrollTo().performTextReplacement(proj.path + "/nope")
            compose.onNodeWithText("换过去").performClick()
            sees("找不到这个文件夹：")
            // openAll, flowOn and the high effort all have to reach the computer's spec.
            compose.waitUntil(10_000) { spec().let { it.openAll && it.flowOn && it.effort == "high" } }
            // 记忆关了：这一轮发给模型的不带记忆
            compose.onNodeWithContentDescription("记忆：联想记忆", substring = true).performClick()
            // memoryMode "off" is read from the computer's state before the next turn is sent.
            compose.waitUntil(10_000) { pc.state.conversation(convId)!!.memoryMode == "off" }
            compose.onNodeWithContentDescription("输入框").performTextInput("看看项目")
            compose.onNodeWithText("发").performClick()
            compose.waitUntil(20_000) { llm.requests.isNotEmpty() }
            assertTrue(llm.requests.none { "我住在杭州" in it.toString() })
            runBlocking { pc.handle(Command.CodeStop(convId)) }
        }
    }

    /** The phone's stuck watch (30 s) leaves a local model's round that waits for approval alone, and closes a STREAMING message with nothing running behind it. */
    @Test fun aRoundWaitingForApprovalOutlivesTheStuckWatch() = OpenAiStub(listOf("stub-model")).use { llm ->
        onPhone(llm) { pc, convId, _, _ ->
            runBlocking { pc.handle(Command.SaveProvider(pc.state.provider("p")!!.copy(presetId = "ollama"))) }
            // A STREAMING message in c2 with no round running behind it, which the watch is
            // expected to close.
            pc.addMessage(Message("left", "c2", Role.AI, "m", "说到一半", 1, MsgStatus.STREAMING))
            compose.onNodeWithContentDescription("输入框").performTextInput("跑命令 cat /etc/hostname")
            compose.onNodeWithText("发").performClick()
            sees("允许这一次")
            // 46 s is longer than the watch's 30 s, so the watch gets its chance to act.
            Thread.sleep(46_000)
            // The stray message is closed as ERROR, while the round waiting for approval is left
            // alone and still offers 停下.
            compose.waitUntil(10_000) { pc.snapshot("c2").single().status == MsgStatus.ERROR }
            sees("停下")
            compose.onNodeWithText("不行").performClick()
            // Refusing the command lets the round finish, and its last message ends DONE.
            compose.waitUntil(20_000) { pc.snapshot(convId).last().status == MsgStatus.DONE }
        }
    }
}
