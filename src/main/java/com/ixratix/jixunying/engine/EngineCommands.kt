/*
 * Routes every Command to its handler and wraps the outcome in a CommandResult, with lists and
 * objects serialized as JSON into the data field. Short handlers sit inline as state upserts or
 * lookups; longer ones live in private functions here (send, testContext) or in other Engine
 * extensions, and whole groups are forwarded to code, account and weixin handlers. Work that takes
 * a while is launched through launchFor or scope, so dispatch returns at once and progress reaches
 * clients through emitted events and state updates.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.DocHit
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.MemoryTombstone
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SpeechAudio
import com.ixratix.jixunying.model.SpeechPick
import com.ixratix.jixunying.model.SpeechPlan
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.appJson
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shorthands for results: ok carries optional message and data, fail carries only a message.
 */
private fun ok(message: String = "", data: String = "") = CommandResult(true, message, data)
private fun fail(message: String) = CommandResult(false, message)

/** 附上的本机文件 / 文件夹：正文里这行提示之后的 "- 路径" 行。 */
internal const val PATHS_MARK = "附上的文件 / 文件夹（在这台电脑上"

/** [Engine.handle] 的分派：每种指令交给做这件事的函数。 */
internal suspend fun Engine.dispatch(c: Command): CommandResult { return when (c) {
    // ── 对话 ──
    is Command.LoadMessages -> snapshot(c.convId).let { list ->
        emit(Event.Messages(c.convId, list))
        // The list is both pushed as an event and returned as JSON, so the caller gets it either
        // way.
        ok(data = appJson.encodeToString(ListSerializer(Message.serializer()), list))
    }
    is Command.LoadStep -> snapshot(c.convId).firstOrNull { it.id == c.messageId }?.tools?.firstOrNull { it.id == c.stepId }
        ?.let { ok(data = appJson.encodeToString(ToolStep.serializer(), it)) } ?: fail("这一步已经不在了")
    is Command.UpdateConversation -> {
        // A conversation with createdAt 0 is treated as new and stamped now; any other value is
        // saved exactly as given.
        val conv = c.conversation.let { if (it.createdAt == 0L) it.copy(createdAt = now(), updatedAt = now()) else it }
        updateState { s ->
            val has = s.conversations.any { it.id == conv.id }
            // Upsert: replaced in place when the id exists, otherwise put at the front.
            s.copy(conversations = if (has) s.conversations.map { if (it.id == conv.id) conv else it } else listOf(conv) + s.conversations)
        }
        ok(data = conv.id)
    }
    is Command.DeleteConversations -> deleteConversations(c.ids)
    is Command.SearchHistory -> ok(data = appJson.encodeToString(ListSerializer(com.ixratix.jixunying.model.HistoryHit.serializer()), searchHistory(c.query, c.limit)))
    is Command.SendMessage -> send(c)
    is Command.Regenerate -> {
        // Regenerate works on a snapshot; the message to redo is looked up by id.
        val list = snapshot(c.convId)
        val i = list.indexOfFirst { it.id == c.messageId }
        if (i < 0) fail("这条消息已经不在了") else {
            val old = list[i]
            // The user message the regenerated answer responds to is the last USER message before
            // it; null when there is none, and it is passed on as null.
            val prev = list.take(i).lastOrNull { it.role == Role.USER }
            val msgs = messages(c.convId)
            // The live message list is shared with running turns, so removal happens under its
            // lock.
            synchronized(msgs) { msgs.removeAll { it.id == old.id } }
            // The removal is saved and announced before the new turn is launched, so clients drop
            // the old answer first.
            save(c.convId)
            emit(Event.MessageRemoved(c.convId, old.id))
            launchFor(c.convId) { regenerate(c.fromPhone, old, prev, c.convId) }
            ok()
        }
    }
    is Command.AnswerAgain -> {
        val list = snapshot(c.convId)
        val i = list.indexOfFirst { it.id == c.messageId }
        // i is -1 when the id is missing, which makes target null.
        val target = list.getOrNull(i)
        // 对着一条 AI 回答点"再答"：回应的是它前面那条用户消息
        val prev = if (target?.role == Role.USER) target else list.take(i.coerceAtLeast(0)).lastOrNull { it.role == Role.USER }
        // An explicit memberId wins; otherwise the target's sender is asked again.
        val member = state.member(c.memberId.ifBlank { target?.senderId.orEmpty() })
        if (prev == null || member == null) fail("找不到要重答的消息或成员") else {
            launchFor(c.convId) { answerAgainTurn(c.fromPhone, c.convId, member, prev, c.mode) }
            ok()
        }
    }
    is Command.ChatDecide -> chatDecide(c)
    is Command.ChatSetGranted -> {
        updateConversation(c.convId) { it.copy(grantedPaths = c.paths) }
        ok()
    }
    is Command.FileSuggest -> {
        val conv = state.conversation(c.convId) ?: return fail("对话不在了")
        // Suggestions come back as a JSON array of strings.
        ok(data = buildJsonArray { docs.suggest(conv, c.query).forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }.toString())
    }
    is Command.SlashList -> {
        val folder = state.conversation(c.convId)?.code?.folder
        // Project commands exist only for code conversations with a folder; other conversations
        // list just the built-ins.
        val cmds = folder?.let { projectCommands(it) }.orEmpty()
        ok(data = buildJsonArray {
            // Built-ins with an empty name are left out; each entry carries a source label telling
            // built-in from project commands.
            Slash.BUILTIN.filter { it.name.isNotEmpty() }.forEach { s -> add(buildJsonObject { put("name", s.name); put("description", s.description); put("text", s.text); put("source", "内置") }) }
            cmds.forEach { s -> add(buildJsonObject { put("name", s.name); put("description", s.description); put("text", s.text); put("source", "project") }) }
        }.toString())
    }
    is Command.BgOutput, is Command.BgStop, is Command.TermRun -> code.handle(c)

    // ── Code 栏 ──
    is Command.CodeReview -> if (state.conversation(c.convId)?.isCode == false) chatReview(c) else code.handle(c)
    is Command.CodeCreate, is Command.CodeSend, is Command.CodeStop, is Command.CodeDecide, is Command.CodeSetMode,
    is Command.CodeRevertTask, is Command.CodeRewind, is Command.CodeSetAccess,
    is Command.CodeSetProject, is Command.CodeSetTeam, is Command.CodeSetFlow, is Command.CodeSetEffort,
    is Command.CodeGit, is Command.AgentStatus, Command.ClaudeStatus, Command.ClaudeLogin, Command.GitHubStatus,
    Command.GitHubLogin, is Command.McpTest -> code.handle(c)

    // ── 设置、服务商、成员 ──
    is Command.SaveSettings -> { updateState { it.copy(settings = c.settings) }; ok() }
    is Command.SaveProvider -> {
        // Saved providers are stamped now, so sync merges see the newest edit.
        val p = c.provider.copy(updatedAt = now())
        updateState { s ->
            val has = s.providers.any { it.id == p.id }
            // Upsert appends new providers at the end, and any tombstone with the same id is
            // dropped so a re-saved provider is not treated as deleted.
            s.copy(providers = if (has) s.providers.map { if (it.id == p.id) p else it } else s.providers + p,
                configDeleted = s.configDeleted.filter { it.id != p.id })
        }
        ok(data = p.id)
    }
    is Command.DeleteProvider -> {
        // Deleting also replaces any older tombstone for this id with one dated now.
        updateState { s ->
            s.copy(providers = s.providers.filter { it.id != c.id },
                configDeleted = s.configDeleted.filter { it.id != c.id } + MemoryTombstone(c.id, now()))
        }
        ok()
    }
    is Command.FetchModels -> {
        val p = state.provider(c.providerId) ?: return fail("找不到这个模型服务")
        // ModelListFetch returns only ids; an empty list means nothing usable came back.
        val ids = ModelListFetch(this, p).run()
        if (ids.isEmpty()) fail("「${p.name}」没有返回模型列表") else {
            // Context windows are looked up only for local providers.
            val windows = if (LocalModel.isLocal(p)) contextWindows(ids, p) else emptyMap()
            // Known ids keep their saved ModelInfo and new ids get a bare one; a window is applied
            // only when it is above 0. Models the provider no longer lists are dropped.
            val models = ids.map { id ->
                (p.models.firstOrNull { it.id == id } ?: ModelInfo(id)).let { m -> windows[id]?.takeIf { it > 0 }?.let { m.copy(contextWindow = it) } ?: m }
            }
            updateState { s -> s.copy(providers = s.providers.map { if (it.id == p.id) it.copy(models = models, updatedAt = now()) else it }) }
            ok("拉到 ${models.size} 个模型")
        }
    }
    is Command.TestProvider -> {
        val p = state.provider(c.providerId) ?: return fail("找不到这个模型服务")
        // UsageTag("test") in the coroutine context lets the call's usage be booked as a test.
        val r = kotlinx.coroutines.withContext(UsageTag("test")) { chatTestProvider(this@dispatch, p, c) }
        ok(r.content.trim().ifBlank { "通了（模型没说话）" })
    }
    is Command.TestContext -> testContext(c)
    is Command.TestImage -> {
        val p = state.provider(c.providerId) ?: return fail(NO_IMAGE_MODEL)
        // The choice is built directly from the given provider and modelId, so no automatic image
        // pick is made.
        val choice = com.ixratix.jixunying.model.ImageChoice(p.id, p.name, c.modelId, false, false, p.name)
        val painted = paintTestImage(this, c, choice)
        // The image bytes travel Base64-encoded in data.
        ok("画好了（${painted.model}）", Base64.encode(painted.bytes))
    }
    is Command.SaveMember -> {
        val m = c.member.copy(updatedAt = now())
        updateState { s ->
            val has = s.members.any { it.id == m.id }
            s.copy(members = if (has) s.members.map { if (it.id == m.id) m else it } else s.members + m,
                configDeleted = s.configDeleted.filter { it.id != m.id })
        }
        ok(data = m.id)
    }
    Command.ChatGptSignIn -> {
        // The pending sign-in is kept on the Engine while a completion task runs in the Engine's
        // scope; the URL goes back at once for the user to open.
        val pending = chatgptAuth.start()
        chatgptPending = pending
        scope.launch { ChatGptLoginCompletion(pending, this@dispatch).run() }
        ok(data = pending.url)
    }
    is Command.PlatformLogin -> fail("平台登录要用电脑上的浏览器：在电脑上点")

    // ── 账号 ──
    Command.AccountGitHubSignIn, Command.AccountGitHubUnbind, Command.AccountExport, is Command.AccountImport,
    is Command.GitHubExchange -> account.handle(c)

    // ── 文档、语义、费用 ──
    is Command.DocSearch -> ok(data = appJson.encodeToString(ListSerializer(DocHit.serializer()), DocSearchHits(this, c).run()))
    // Reports how many documents docs.files() lists.
    Command.DocScan -> ok("收录了 ${docs.files().size} 份文档")
    is Command.SemanticRebuild -> docs.rebuild(c.scope)
    Command.SemanticEstimate -> docs.estimate()
    is Command.StanceVerdict -> {
        updateState { s -> s.copy(stances = s.stances.map { if (it.id == c.topicId) it.copy(verdict = c.verdict, updatedAt = now()) else it }) }
        ok()
    }
    is Command.StanceDelete -> {
        // The topic is read before removal because its convId is needed to recount.
        val t = state.stances.firstOrNull { it.id == c.topicId } ?: return fail("这个议题已经不在了")
        updateState { s -> s.copy(stances = s.stances.filter { it.id != c.topicId }) }
        // The count is taken from state after the removal, so it already excludes the deleted
        // topic.
        updateConversation(t.convId) { it.copy(stanceTopics = state.stances.count { s -> s.convId == t.convId }) }
        ok()
    }
    is Command.GetCosts -> ok(data = appJson.encodeToString(com.ixratix.jixunying.model.CostReport.serializer(), costReportFor(this, c)))

    // ── 语音 ──
    is Command.SpeakPlan -> {
        // The plan names the provider and model so a later Speak can reuse them.
        val choice = SpeechPick.forTts(state) ?: return fail("还没有能朗读的服务商：到 设置 → 模型服务 加一家（小米、MiniMax、智谱或阿里）")
        val p = state.provider(choice.providerId) ?: return fail("找不到朗读用的服务商")
        ok(data = appJson.encodeToString(SpeechPlan.serializer(),
            SpeechPlan(choice.providerId, choice.modelId, choice.providerName, speech.plan(p, c.text))))
    }
    is Command.Speak -> {
        val choice = SpeechPick.forTts(state)
        // An explicit providerId (from a plan) wins; otherwise the automatic TTS pick is used.
        val p = state.provider(c.providerId.ifBlank { choice?.providerId.orEmpty() }) ?: return fail("还没有能朗读的服务商")
        val s = state.settings.speech
        // prepared is true only when the caller gave a providerId.
        val spoken = speech.synthesize(p, c.modelId.ifBlank { choice?.modelId.orEmpty() }, s.ttsVoice, s.ttsSpeed, c.text, prepared = c.providerId.isNotBlank())
        ok(data = appJson.encodeToString(SpeechAudio.serializer(),
            SpeechAudio(segments = spoken.map { Base64.encode(it.bytes) }, label = p.name, chars = c.text.length)))
    }
    is Command.Transcribe -> {
        val choice = SpeechPick.forAsr(state) ?: return fail("还没有能听写的服务商：到 设置 → 模型服务 加一家（小米、MiniMax 或智谱）")
        val p = state.provider(choice.providerId) ?: return fail("找不到听写用的服务商")
        // Audio arrives Base64-encoded.
        val audio = Base64.decode(c.audio)
        // 没声音的录音不发给服务商；服务商没听出字也照实说
        if (SpeechText.parseWav(audio)?.let(SpeechText::isSilent) == true) return fail(Speech.SILENT_RECORDING)
        // NothingHeard becomes a plain failure; other exceptions leave dispatch.
        try { ok(data = speech.transcribe(p, choice.modelId, audio)) } catch (e: Speech.NothingHeard) { fail("没听出内容") }
    }

    // ── 设备、同步 ──
    Command.NewPairingCode, is Command.RemoveDevice, is Command.RenameDevice -> fail("配对和设备管理在电脑上做")
    // The message is a file name carrying today's date, the data is the log text.
    Command.ReadLog -> ok("日志-${java.time.LocalDate.now()}.txt", storage.readLog())
    is Command.SaveDeviceLog -> {
        val dir = File(root, "devicelogs").apply { mkdirs() }
        // ISO local date-time with ':' turned into '-' and cut to 19 chars, i.e. to whole seconds.
        val stamp = java.time.LocalDateTime.now().toString().replace(':', '-').take(19)
        // Characters that are not allowed in Windows file names are replaced by "_" in the device
        // name.
        val f = File(dir, "手机-${c.device.replace(Regex("[\\\\/:*?\"<>|]"), "_")}-$stamp.txt")
        saveDeviceLog(f, c, dir)
        ok("存好了：${f.name}", f.path)
    }
    is Command.SaveDeviceExportPart -> {
        // The initializer still reads the Engine's root; only later lines see this local exports
        // folder.
        val root = File(root, "exports")
        val dir = File(root, c.dir.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
        // Drops any directory part, with either separator, from the sent name.
        val name = c.name.substringAfterLast('/').substringAfterLast('\\')
        // saveDeviceExportPart returns an error message or null; null means success and the folder
        // path is returned.
        saveDeviceExportPart(dir, c, File(dir, "$name.part"), Base64.decode(c.data), name, root)?.let(::fail) ?: ok(dir.path, dir.path)
    }
    is Command.SyncConfig -> {
        // Provider ids are aligned first so the merge does not keep two copies of the same
        // service.
        alignToPeer(c.config)
        val merged = mergePeerConfig { mine -> ConfigSync.merge(mine, c.config) }
        ok(data = appJson.encodeToString(com.ixratix.jixunying.model.PeerConfig.serializer(), merged))
    }
    is Command.SyncLedger -> {
        // Import first, then answer with this side's entries after since, with added set to how
        // many were taken in.
        val got = importLedger(c.batch, c.device)
        ok("$got", appJson.encodeToString(com.ixratix.jixunying.model.LedgerBatch.serializer(), exportLedger(c.since, c.limit).copy(added = got)))
    }
    is Command.SyncChannel -> {
        // The peer label used in the sync log is built from the device name.
        val got = importChannel(c.batch, "手机 ${c.device}")
        ok("$got", appJson.encodeToString(com.ixratix.jixunying.model.ChannelBatch.serializer(), exportChannel(c.batch.channel, c.since, c.limit).copy(added = got)))
    }
    is Command.SyncDone -> { storage.log("JxySync", "手机同步完：${c.summary}"); ok() }
    is Command.SyncMemories -> syncMemories(c.bundle)

    // ── 交给电脑做的事（这台设备是被连的那台时） ──
    is Command.HostChat -> {
        val p = state.provider(c.providerId) ?: return fail("电脑上没有这个模型服务")
        // The HostChatParts element may be absent from the coroutine context and is then passed as
        // null.
        val r = chatWithParts(this, p, c, HostChatCodec.parseRequest(c.messages), coroutineContext[HostChatParts])
        ok(data = HostChatCodec.result(r))
    }
    is Command.HostPage -> hostBrowser?.page(c.url)?.let { ok(data = it.toString()) } ?: fail("这台设备没有浏览器，读不了这个页面")
    is Command.HostListen -> hostBrowser?.listen(c.url, c.media) ?: fail("这台设备没有浏览器，听不了这个链接")
    is Command.HostFetchUpdate -> {
        val dest = File(root, "hostfetch").apply { mkdirs() }
        // Saved under root/hostfetch, named after the URL's last segment or "update.bin"; fileRead
        // serves files from there.
        fetchHostUpdate(this, c, c.sha256, newId(), File(dest, c.url.substringAfterLast('/').ifBlank { "update.bin" }))
    }

    // ── 更新 ──
    Command.UpdateCheck -> checkUpdate()
    // An empty route means the default download route.
    Command.UpdateDownload -> startUpdateDownload("")
    is Command.UpdateDownloadVia -> startUpdateDownload(c.route)
    // Cancels the running update job, if any, and always reports success.
    Command.UpdateStop -> { updateJob?.cancel(); ok() }

    // ── 微信 ──
    Command.WeixinShare, Command.WeixinShareAll, is Command.WeixinImport, is Command.WeixinSetBackup,
    is Command.WeixinSetReadFiles -> weixin.handle(c)

    // ── 手机经电脑的文件和消息 ──
    is com.ixratix.jixunying.model.FileRead -> fileRead(c)
    is com.ixratix.jixunying.model.UploadPart -> uploadPart(c)
    is com.ixratix.jixunying.model.UploadDone -> uploadDone(c)
    is com.ixratix.jixunying.model.CheckMessage -> checkMessage(c)

    // ── 狼人杀 ──
    is Command.WolfStart -> startWolf(c)
    is Command.WolfAnswer -> wolfAnswer(c.askId, c.answer)
    is Command.WolfPause -> wolfPause(c.paused, c.stepMode)
    Command.WolfStop -> wolfStop()
} }

/** 发一条消息：存下用户的话，然后在后台跑这一轮（可停）。 */
private fun Engine.send(c: Command.SendMessage): CommandResult {
    // Rejects only a message with blank text and no attachments.
    if (c.text.isBlank() && c.attachments.isEmpty()) return fail("说点什么再发")
    // A mutable holder, so the background turn can use the conversation picked or created here.
    val conv = Ref.ObjectRef<Conversation>()
    // A conversation that does not exist yet is created under the given id and put first.
    conv.element = state.conversation(c.convId) ?: Conversation(c.convId, createdAt = now(), updatedAt = now()).also { new ->
        updateState { s -> s.copy(conversations = listOf(new) + s.conversations) }
    }
    // The user message is stored before the turn starts, so it survives even if the turn fails.
    val userMsg = Message(newId(), c.convId, Role.USER, "user", c.text, now(), attachments = c.attachments)
    addMessage(userMsg)
    // Collects the "- " lines after the first marker, e.g. marker line, then "- C:\a.txt" and "-
    // D:\dir", gives ["C:\a.txt", "D:\dir"].
    val paths = if (PATHS_MARK in c.text) c.text.substringAfter(PATHS_MARK).lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() } else emptyList()
    // Runs under the conversation's job, which is what makes it stoppable; the call returns the
    // user message id right away.
    launchFor(c.convId) { sendWithContext(c, conv, userMsg, paths) }
    return ok(data = userMsg.id)
}

/** 改一个对话的设置并落盘。 */
internal fun Engine.updateConversation(convId: String, transform: (Conversation) -> Conversation) =
    updateState { s -> s.copy(conversations = s.conversations.map { if (it.id == convId) transform(it) else it }) }

/** 测上下文：逐档把对话填长，看模型是否还记得开头埋下的事实；记下最长还记得的档位。 */
private suspend fun Engine.testContext(c: Command.TestContext): CommandResult {
    val p = state.provider(c.providerId) ?: return fail("找不到这个模型服务")
    // A probed window of 0 or less falls back to probeWindowFallback.
    val window = probeWindow(p, c.modelId).takeIf { it > 0 } ?: probeWindowFallback(p, c.modelId)
    // The probe writes under the local workspace, or root/workspace when none is available.
    val ws = (localWorkspace() ?: File(root, "workspace")).path
    // The probe offers only a write_file tool; a level passes by what the model does through tool
    // calls.
    val tools = buildJsonArray {
        add(buildJsonObject {
            put("type", "function")
            put("function", buildJsonObject {
                put("name", "write_file"); put("description", "新建或覆盖一个文件")
                put("parameters", Json.parse("""{"type":"object","properties":{"path":{"type":"string"},"content":{"type":"string"}},"required":["path","content"]}"""))
            })
        })
    }
    var okLevel = 0
    // Levels are climbed in order and the loop stops at the first level that fails, so okLevel is
    // the last consecutive pass.
    for (level in ContextProbe.levels(window)) {
        // A level passes if any of TRIES attempts passes; each attempt has a SLOW_MS timeout, and
        // timeouts or errors count as failed attempts.
        val passed = (1..ContextProbe.TRIES).any {
            runCatching {
                kotlinx.coroutines.withTimeout(ContextProbe.SLOW_MS) {
                    ContextProbe.passed(runProbe(this@testContext, p, c.modelId, "你是一个编程助手，可以用工具写文件。", level, ws, tools).toolCalls)
                }
            }.getOrDefault(false)
        }
        if (!passed) break
        okLevel = level
    }
    // The model is added to the provider when missing, then both the window and the passing level
    // are stored on it.
    updateState { s ->
        s.copy(providers = s.providers.map { pc ->
            if (pc.id != p.id) pc else pc.copy(models = (pc.models.takeIf { l -> l.any { it.id == c.modelId } } ?: (pc.models + ModelInfo(c.modelId)))
                .map { if (it.id == c.modelId) it.copy(contextWindow = window, contextOk = okLevel) else it })
        })
    }
    // Shown in thousands with integer division, e.g. okLevel 32000 with window 128000 gives 32K
    // and 128K.
    return if (okLevel > 0) ok("大约 ${okLevel / 1000}K 字以内还记得住（窗口 ${if (window > 0) "${window / 1000}K" else "未知"}）")
    else fail("最短的一档也没记住（或者它不会用工具写文件）")
}
