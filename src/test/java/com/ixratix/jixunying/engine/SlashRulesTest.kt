/*
 * Checks slash commands. An ordinary conversation lists only the built-in review, while a Code
 * conversation also lists the Markdown command files in its project. Sending one expands it and
 * hands it to a script standing in for the Claude CLI. The test waits for a file the script
 * writes, then stops the turn and settles.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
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

/** 斜杠命令：内置的每个对话都有，Code 对话再加项目 `.claude/commands` 里的 .md，敲出来就跑。 */
@RunWith(RobolectricTestRunner::class)
class SlashRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Handles SlashList and reads the name field of each entry in the JSON array it returns as
     * data.
     */
    private suspend fun Engine.slashNames(convId: String) =
        Json.parseToJsonElement(handle(Command.SlashList(convId)).data).jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }

    @Test fun builtinsEverywhereProjectMarkdownInCodeAndItRuns() = runBlocking {
        // The script path is relative to the test run's working directory, and the script is
        // marked executable before use.
        val cli = File("stubs/claude/claude.py").absoluteFile.apply { setExecutable(true) }
        val e = Engine(tmp.newFolder("engine"))
        // Sets the CLI path directly through updateState rather than through a command.
        e.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(claudePath = cli.path))) }
        val proj = tmp.newFolder("proj")
        File(proj, ".claude/commands/team").mkdirs()
        // The front matter gives a description, and $ARGUMENTS in the body is replaced by the text
        // after the command name.
        File(proj, ".claude/commands/hello.md").writeText("---\ndescription: 写一句问候\n---\n把「\$ARGUMENTS」写进 greet.txt")
        // A file in a subfolder is listed as folder:name, here team:ship.
        File(proj, ".claude/commands/team/ship.md").writeText("发版")
        // Only .md files count, so this one never appears in the list.
        File(proj, ".claude/commands/notes.txt").writeText("不是命令")

        e.handle(Command.UpdateConversation(Conversation("c1")))
        assertEquals(listOf("review"), e.slashNames("c1"))
        // CodeCreate returns the new conversation id in data.
        val convId = e.handle(Command.CodeCreate(proj.path, "claude-code", "")).data
        assertEquals(setOf("review", "hello", "team:ship"), e.slashNames(convId).toSet())

        // Opens all access so the script may write into the project.
        assertTrue(e.handle(Command.CodeSetAccess(convId, openAll = true)).ok)
        assertTrue(e.handle(Command.CodeSend(convId, "/hello 早安")).ok)
        val greet = File(proj, "greet.txt")
        // 命令的正文展开（\$ARGUMENTS 换成"早安"）后交给 Claude 替身，它把任务原文写进提到的文件
        withTimeout(30_000) { while (greet.takeIf { it.exists() }?.readText() != "把「早安」写进 greet.txt") delay(50) }
        // 停下这一轮，后台的活都收完再走（留下的连接会占着后面测试的请求）
        e.handle(Command.CodeStop(convId))
        e.settle()
    }
}
