/*
 * Runs code conversations through Engine from start to finish. Each Engine-backed test creates an
 * engine in a temporary folder, opens a conversation with Command.CodeCreate, drives it with
 * CodeSend, CodeDecide and CodeSetAccess, then polls Engine.snapshot until the asynchronous round
 * settles. Rounds run either against executable scripts under stubs/ configured as the agent CLI,
 * or against an OpenAiStub HTTP model. The assertions look at what reached disk, the recorded tool
 * steps and changes, the kept session, and the request bodies the model received. Other tests call
 * lower layers directly: the tool runner, the command-prefix rules and the commander endpoint on
 * Engine.mcpPort.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeCommands
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProjectDoc
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.stubs.OpenAiStub
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Code 栏跑 Claude Code 的一轮：对着 stubs/claude 的替身 CLI，批准、改文件、记改动、续会话、拒绝改动。 */
@RunWith(RobolectricTestRunner::class)
class CodeAgentTest {
    /**
     * JUnit makes a fresh folder per test and deletes it afterwards; every Engine root and project
     * folder in this class is created under it, so tests share no files.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Polls every 50 ms until the predicate holds on the current messages, then takes a fresh
     * snapshot, so the result can already hold messages added after the check passed; withTimeout
     * throws after 30 s so a round that never settles fails instead of hanging.
     */
    private suspend fun Engine.until(convId: String, what: (List<Message>) -> Boolean): List<Message> = withTimeout(30_000) {
        while (!what(snapshot(convId))) delay(50)
        snapshot(convId)
    }

    @Test fun claudeRoundAsksWritesAndRecordsTheChange() = runBlocking {
        // The script is marked executable because the engine launches it directly as the CLI
        // through settings.code.claudePath; the relative path resolves against the working
        // directory of the test run.
        val cli = File("stubs/claude/claude.py").absoluteFile.apply { setExecutable(true) }
        val e = Engine(tmp.newFolder("engine"))
        // The settings are copied three levels deep so that only claudePath changes and every
        // other setting keeps its value.
        e.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(claudePath = cli.path))) }
        val proj = tmp.newFolder("proj")

        // Passing "claude-code" where a provider id goes selects the CLI agent; data carries the
        // new conversation id, and message explains a failure when ok is false.
        val created = e.handle(Command.CodeCreate(proj.path, "claude-code", ""))
        assertTrue(created.message, created.ok)
        val convId = created.data
        val task = "把这句话写进 hello.txt"
        // CodeSend only starts the round; the reply and tool steps arrive asynchronously, which is
        // why the test polls with until below.
        assertTrue(e.handle(Command.CodeSend(convId, task)).ok)

        // 手动档：写文件要先批准
        val waiting = e.until(convId) { ms -> ms.any { m -> m.tools.any { it.approval == "waiting" } } }
            .flatMap { it.tools }.first { it.approval == "waiting" }
        // In the default manual mode the write step waits with approval "waiting" and kind
        // "write"; allowing it by its tool id lets the CLI carry on.
        assertEquals("write", waiting.kind)
        assertTrue(e.handle(Command.CodeDecide(convId, waiting.id, "allow")).ok)

        // A round counts as over once an AI message has left STREAMING; done.error is the
        // assertion message, so a failed round shows its error text.
        val done = e.until(convId) { ms -> ms.any { it.role == Role.AI && it.status != MsgStatus.STREAMING } }.last { it.role == Role.AI }
        assertEquals(done.error, MsgStatus.DONE, done.status)
        val file = File(proj, "hello.txt")
        assertEquals(task, file.readText())
        // The reply must report the length of the task text, and usage.prompt must equal that same
        // length, so usage is read back from the CLI's own output.
        assertTrue(done.content, done.content.contains("写好了 hello.txt，共 ${task.length} 字。"))
        assertEquals(task.length, done.usage?.prompt)
        val change = done.tools.mapNotNull { it.change }.single()
        // One change was recorded, for a newly created file at the absolute project path with one
        // added line, because hello.txt did not exist before and got a single line.
        assertTrue(change.created && change.path == file.path && change.added == 1)
        // externalSession holds the CLI's session id; it is kept to check that the next round
        // resumes the same session.
        val session = e.state.conversation(convId)!!.code!!.externalSession
        assertTrue(session.isNotBlank())

        // 开放一切：不问就做，接着同一个会话
        assertTrue(e.handle(Command.CodeSetAccess(convId, openAll = true)).ok)
        assertTrue(e.handle(Command.CodeSend(convId, "再写进 second.md")).ok)
        // Waiting for two DONE AI messages covers the first round's reply plus this one.
        e.until(convId) { ms -> ms.count { it.role == Role.AI && it.status == MsgStatus.DONE } == 2 }
        assertEquals("再写进 second.md", File(proj, "second.md").readText())
        // An unchanged externalSession shows the second round continued the first session instead
        // of starting a new one.
        assertEquals(session, e.state.conversation(convId)!!.code!!.externalSession)

        // 拒绝第一处改动：新建的文件被删掉
        assertTrue(e.handle(Command.CodeReview(convId, change.id, false)).ok)
        assertFalse(file.exists())

        // 回到第一轮的回答：之后的消息删掉，之后的改动撤回
        assertTrue(e.handle(Command.CodeRewind(convId, done.id)).ok)
        assertEquals(done.id, e.snapshot(convId).last().id)
        assertFalse(File(proj, "second.md").exists())

        // 终端和 Claude Code 状态
        assertEquals("hi", e.handle(Command.TermRun(convId, "echo hi")).data.trim())
        // ClaudeStatus runs the configured CLI and returns what it prints; the expected text is
        // the output of the script set as claudePath.
        assertTrue(e.handle(Command.ClaudeStatus).data.contains("2.1.0 (Claude Code stand-in)"))
    }

    @Test fun modelRoundAnswersFromTheProjectAndCountsUsage() = runBlocking {
        // use closes the HTTP model server even when an assertion fails.
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = Engine(tmp.newFolder("engine"))
            // The model is listed on the provider when it is saved, so no FetchModels call is
            // needed before the conversation uses it.
            e.handle(Command.SaveProvider(ProviderConfig("p", "本机模型", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            // A saved provider id and model name choose a model-driven round instead of an
            // external CLI.
            val convId = e.handle(Command.CodeCreate(tmp.newFolder("proj").path, "p", "stub-model")).data
            assertTrue(e.handle(Command.CodeSend(convId, "看看这个项目")).ok)
            val done = e.until(convId) { ms -> ms.any { it.role == Role.AI && it.status != MsgStatus.STREAMING } }.last { it.role == Role.AI }
            assertEquals(done.error, MsgStatus.DONE, done.status)
            // OpenAiStub.replyTo gives the answer the server produces for a prompt, so the
            // finished content must match it exactly once trimmed.
            assertEquals(llm.replyTo("看看这个项目"), done.content.trim())
            // Completion usage must come back from the streamed response and be above zero.
            assertTrue((done.usage?.completion ?: 0) > 0)
            // 系统提示词里有项目文件夹
            assertTrue(llm.requests.last().toString().contains("项目文件夹"))
        }
    }

    @Test fun projectDocsGoInThePromptAndChangedFilesWaitForTheAsk() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = Engine(tmp.newFolder("engine"))
            e.handle(Command.SaveProvider(ProviderConfig("p", "本机模型", llm.baseUrl, "k", models = listOf(ModelInfo("stub-model")))))
            val proj = tmp.newFolder("proj")
            // AGENTS.md and CLAUDE.md in the project root are expected to appear in the system
            // prompt alongside ProjectDoc.RULE.
            File(proj, "AGENTS.md").writeText("做到第三步了")
            File(proj, "CLAUDE.md").writeText("缩进用四格")
            val convId = e.handle(Command.CodeCreate(proj.path, "p", "stub-model")).data
            // openAll lets the model's file writes run unasked, so every round completes without a
            // decision.
            e.handle(Command.CodeSetAccess(convId, openAll = true))
            // 这一轮发给模型的第一条（系统提示）和最后一条（任务）
            suspend fun round(text: String): Pair<String, String> {
                // Counting AI messages before sending lets the wait aim at exactly one more DONE
                // reply, so one round's finished message cannot satisfy the next round's wait.
                val n = e.snapshot(convId).count { it.role == Role.AI }
                e.handle(Command.CodeSend(convId, text))
                e.until(convId) { ms -> ms.count { it.role == Role.AI && it.status == MsgStatus.DONE } == n + 1 }
                // The server keeps every request body; the first message is the system prompt and
                // the last is the user turn exactly as the engine sent it.
                val sent = llm.requests.last()["messages"]!!.jsonArray
                return sent.first().jsonObject["content"]!!.jsonPrimitive.content to sent.last().jsonObject["content"]!!.jsonPrimitive.content
            }
            // The first round asks for three files; a.txt and b.txt must be created, while
            // CLAUDE.local.md must not be.
            val sys = round("写文件 a.txt b.txt CLAUDE.local.md").first
            listOf(ProjectDoc.RULE, "做到第三步了", "缩进用四格").forEach { assertTrue(sys, sys.contains(it)) }
            assertTrue(File(proj, "a.txt").isFile && File(proj, "b.txt").isFile)
            // 用户没提的规矩文件不改；改过的两个文件等「可以写了」一起交代，之后清单是空的
            assertFalse(File(proj, "CLAUDE.local.md").exists())
            // The next user turn gets ProjectDoc.askText for the two changed files appended after
            // a blank line; the turn after that gets the empty list, because the files were
            // already reported once.
            assertEquals("可以写了\n\n" + ProjectDoc.askText(listOf("a.txt", "b.txt")), round("可以写了").second)
            assertEquals("可以写了\n\n" + ProjectDoc.askText(emptyList()), round("可以写了").second)
            // 删掉会话，改动留的原件一起删
            assertTrue(File(e.root, "code-backup/$convId").isDirectory)
            e.handle(Command.DeleteConversations(listOf(convId)))
            assertFalse(File(e.root, "code-backup/$convId").exists())
        }
    }

    @Test fun localModelRoundKeepsItsRulesAndAsksBeforeACommandLeavesTheWorkspace() = runBlocking {
        OpenAiStub(listOf("stub-model")).use { llm ->
            val e = Engine(tmp.newFolder("engine"))
            val ws = tmp.newFolder("ws")
            // localWorkspace gives a conversation created with an empty project path a folder to
            // work in; CodeCreate below passes "".
            e.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(localWorkspace = ws.path))) }
            // presetId "ollama" marks the provider as a local model; the assertions then expect
            // LocalModel.DEFAULT_RULES in the request and only SLIM_TOOLS offered.
            e.handle(Command.SaveProvider(ProviderConfig("p", "Ollama", llm.baseUrl, presetId = "ollama", models = listOf(ModelInfo("stub-model")))))
            val convId = e.handle(Command.CodeCreate("", "p", "stub-model")).data
            // 开放一切也要问：命令里有工作区外面的路径
            e.handle(Command.CodeSetAccess(convId, openAll = true))
            // tmp.root is the parent of ws, so the command names a path outside the workspace.
            val cmd = "ls " + tmp.root.path
            e.handle(Command.CodeSend(convId, "跑命令 $cmd"))
            val step = e.until(convId) { ms -> ms.any { m -> m.tools.any { it.approval == "waiting" } } }.flatMap { it.tools }.first { it.approval == "waiting" }
            // Even with openAll the run step waits, and its note is exactly what
            // LocalWorkspace.commandRisk returns for this command and workspace.
            assertEquals(LocalWorkspace.commandRisk(cmd, ws), step.note)
            val sent = llm.requests.last()
            assertTrue(sent.toString().contains(LocalModel.DEFAULT_RULES.lines().first()))
            // Every tool offered to the local model must be one of SLIM_TOOLS.
            assertTrue(sent["tools"]!!.jsonArray.all { it.jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content in SLIM_TOOLS })
            // Denying lets the round finish, and the run step keeps approval "denied".
            e.handle(Command.CodeDecide(convId, step.id, "deny"))
            val done = e.until(convId) { ms -> ms.any { it.role == Role.AI && it.status == MsgStatus.DONE } }.last { it.role == Role.AI }
            assertEquals("denied", done.tools.single { it.kind == "run" }.approval)
        }
    }

    /**
     * prefixOf takes the leading program name; allowedBy returns the stored rule that covers a
     * command, or null. A bare interpreter rule such as "node" or "python3" must not cover inline
     * code passed with -p or -Sc, but does cover a module run with -m.
     */
    @Test fun aStoredInterpreterRuleStillAsksBeforeInlineCode() {
        assertEquals("node", CodeCommands.prefixOf("node --version"))
        assertNull(CodeCommands.allowedBy("node -p process.env", listOf("node")))
        assertNull(CodeCommands.allowedBy("python3 -Sc print(1)", listOf("python3")))
        assertEquals("python3", CodeCommands.allowedBy("python3 -m pip install -r req.txt", listOf("python3")))
    }

    @Test fun toolsStayInTheProjectAndRecordEdits() = runBlocking {
        val e = Engine(tmp.newFolder("engine"))
        val proj = tmp.newFolder("proj")
        // "p" and "m" name no saved provider; no round is started, because tools are called
        // directly.
        val convId = e.handle(Command.CodeCreate(proj.path, "p", "m")).data
        e.handle(Command.CodeSetAccess(convId, openAll = true))
        // runTool records its steps on an existing message, so AI message m1 from CODE_ID is added
        // first.
        e.addMessage(Message("m1", convId, Role.AI, CODE_ID))
        val spec = e.state.conversation(convId)!!.code!!
        // Each call runs a single tool call against the conversation spec and its backup folder;
        // the trailing false is passed as is for every call.
        suspend fun tool(name: String, args: String) = e.code.runTool(convId, "m1", ToolCall("t", name, args), spec, e.codeBackup(convId), false)

        assertTrue(tool("write_file", """{"path":"src/a.kt","content":"fun a() = 1\n"}""").startsWith("写好了 src/a.kt"))
        assertTrue(tool("edit_file", """{"path":"src/a.kt","old_string":"= 1","new_string":"= 2"}""").startsWith("改好了 src/a.kt（+1 −1）"))
        assertEquals("fun a() = 2\n", File(proj, "src/a.kt").readText())
        assertEquals("1\tfun a() = 2\n2\t", tool("read_document", """{"path":"src/a.kt"}"""))
        assertEquals("src/a.kt", tool("find_files", """{"pattern":"**/*.kt"}"""))
        // query is taken as a regex, so the escaped parentheses match literally; each hit reads
        // path:line: text.
        assertEquals("src/a.kt:1: fun a() = 2", tool("search_in_files", """{"query":"a\\(\\)"}"""))
        assertTrue(tool("run_command", """{"command":"cat src/a.kt"}""").startsWith("fun a() = 2"))
        // A relative path that climbs out of the project is refused with a message instead of
        // being read.
        assertTrue(tool("read_document", """{"path":"../outside.txt"}""").startsWith("这个路径不在项目文件夹里"))
        // 两处改动都留了原件：整次撤销回到没有这个文件
        val m = e.snapshot(convId).first { it.id == "m1" }
        // The write and the edit each recorded a change with its original; reverting the whole
        // task undoes both, and because the write created the file, nothing remains.
        assertEquals(2, m.tools.count { it.change != null })
        assertTrue(e.handle(Command.CodeRevertTask(convId, "m1")).ok)
        assertFalse(File(proj, "src/a.kt").exists())
    }

    @Test fun commanderEndpointAnswersOnlyItsSession() {
        val e = Engine(tmp.newFolder("engine"))
        // open starts a commander session on a background scope with one role, "dev", and a
        // handler that echoes the task; the returned session carries the token used below.
        val session = e.code.commander.open(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default), listOf("dev" to "开发")) { _, task, _ -> "做完了：$task" }
        fun post(token: String, body: String): Pair<Int, String> {
            // The endpoint is /mcp on the engine's MCP port, taking JSON-RPC bodies with a Bearer
            // token.
            val c = java.net.URL("http://127.0.0.1:${e.mcpPort}/mcp").openConnection() as java.net.HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $token")
            c.outputStream.use { it.write(body.toByteArray()) }
            // The body is read only on 200, since HttpURLConnection throws from inputStream for
            // error status codes.
            return c.responseCode to (if (c.responseCode == 200) c.inputStream.readBytes().decodeToString() else "")
        }
        val (code, list) = post(session.token, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""")
        assertEquals(200, code)
        // tools/list for this session offers assign_task and lists each role as "id = name".
        assertTrue(list.contains("assign_task") && list.contains("dev = 开发"))
        // A token that matches no session gets 401, even for ping.
        assertEquals(401, post("nope", """{"jsonrpc":"2.0","id":2,"method":"ping"}""").first)
        // Closing by token ends the session so the endpoint no longer answers it.
        e.code.commander.close(session.token)
    }

    @Test fun codexRoundRunsItsCommandAndWritesAFile() = runBlocking {
        val cli = File("stubs/codex/codex.py").absoluteFile.apply { setExecutable(true) }
        val e = Engine(tmp.newFolder("engine"))
        e.updateState { it.copy(settings = it.settings.copy(code = it.settings.code.copy(codexPath = cli.path))) }
        // old.txt is put in the project first so that the command the CLI runs has exactly one
        // entry to list.
        val proj = tmp.newFolder("proj").apply { File(this, "old.txt").writeText("x") }
        val convId = e.handle(Command.CodeCreate(proj.path, "codex", "")).data
        val task = "把任务写进 notes.txt"
        e.handle(Command.CodeSend(convId, task))
        val done = e.until(convId) { ms -> ms.any { it.role == Role.AI && it.status != MsgStatus.STREAMING } }.last { it.role == Role.AI }
        assertEquals(done.error, MsgStatus.DONE, done.status)
        assertEquals("写好了 notes.txt，共 ${task.length} 字。", done.content.trim())
        assertEquals(task.length, done.usage?.prompt)
        // The run step's output must be just the listing of the project folder.
        assertEquals("old.txt", done.tools.first { it.kind == "run" }.output)
        // The single recorded change points at notes.txt by absolute path.
        assertEquals(File(proj, "notes.txt").path, done.tools.mapNotNull { it.change }.single().path)
        // AgentStatus("codex") runs the configured codex path and returns its printed status.
        assertTrue(e.handle(Command.AgentStatus("codex")).let { it.ok && it.data.contains("stand-in") })
    }
}
