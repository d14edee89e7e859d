/*
 * Runs one conversation turn: it decides which members answer a user message, builds each member's
 * prompt from persona, memory, summary and history, and streams each answer into a message that is
 * created first and then filled in. Inside reply, the model is called in a loop, and any tool or
 * search calls it makes are answered and fed back until it stops asking or the use limit is hit.
 * chatPatiently wraps single calls with retries. afterTurn and the compact functions run after a
 * turn to set the title and fold old messages into a stored summary, which contextFor then uses in
 * place of those messages.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeRunnerRules
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.ReplyMode
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.Thinking
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.Usage
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject


/**
 * Function-tool schema for web search with one required string "query"; reply offers it only when
 * search is allowed and the platform has no built-in search.
 */
private val WEB_SEARCH_TOOL = buildJsonArray {
    add(buildJsonObject {
        put("type", "function")
        putJsonObject("function") {
            put("name", "web_search")
            put("description", "联网搜索最新信息。问题涉及新闻、价格、天气、近期事件或你不确定的事实时使用。")
            putJsonObject("parameters") {
                put("type", "object")
                putJsonObject("properties") { putJsonObject("query") { put("type", "string"); put("description", "搜索词") } }
                putJsonArray("required") { add(kotlinx.serialization.json.JsonPrimitive("query")) }
            }
        }
    })
}

/**
 * 跑一轮：按对话的回复方式（独立 / 接力 / 仅点名、会审）让成员回答 [userMsg]，返回这一轮新出的回答。
 */
internal suspend fun Engine.runTurn(convId: String, userMsg: Message): List<Message> {
    // An unknown conversation yields no replies and no system notice.
    val conv = state.conversation(convId) ?: return emptyList()
    val members = conv.memberIds.mapNotNull { state.member(it) }
    if (members.isEmpty()) {
        addMessage(Message(newId(), convId, Role.SYSTEM, "system", "这个对话还没有 AI 成员：先给它加一位。", now()))
        return emptyList()
    }
    // Council mode needs at least two members; with one member it falls through to the normal
    // reply path.
    if (conv.council && members.size > 1) return listOfNotNull(councilTurn(conv, members, userMsg))
    val targets = addressed(conv, members, userMsg)
    // In relay mode each member replies in turn, so later members can see earlier answers; other
    // modes go through runTurnProduced.
    val round = when (conv.replyMode) {
        // 接力：一个接一个说，后说的能看到前面的
        ReplyMode.RELAY -> targets.map { runTurnReply(convId, it, userMsg) }
        else -> runTurnProduced(targets, convId, userMsg)
    }
    // 固定立场关着就不请裁判
    if (conv.isGroup && round.size > 1 && state.settings.memory.stances) runCatching {
        // Relay answers already saw one another, so none are marked independent; otherwise every
        // addressed member answered on its own.
        val independent = if (conv.replyMode == ReplyMode.RELAY) emptySet() else targets.map { it.id }.toSet()
        runTurnJudge(convId, userMsg, round, independent, emptyMap())
    }
    return round
}

/** 这句话该谁回答：写了成员名字的只让被点到的回答；仅点名模式下没写名字时请模型判断。 */
private suspend fun Engine.addressed(conv: Conversation, members: List<Member>, userMsg: Message): List<Member> {
    // A lone member always answers, even in mention-only mode.
    if (members.size == 1) return members
    val said = Quotes.spoken(userMsg.content)
    // Names are matched as substrings of the spoken text as Quotes.spoken returns it; members with
    // blank names can never be picked this way.
    val named = members.filter { it.name.isNotBlank() && it.name in said }
    if (named.isNotEmpty()) return named
    if (conv.replyMode != ReplyMode.MENTION_ONLY) return members
    // The first member whose provider is configured acts as the judge. If no member has a
    // configured provider, or the judge call fails, the list is empty and nobody answers.
    val judge = members.firstNotNullOfOrNull { m -> state.provider(m.providerId)?.let { m to it } } ?: return emptyList()
    val r = runCatching { addressedChat(conv.id, judge.second, judge.first.modelId, userMsg.content, members) }.getOrNull()
    return r?.let { Addressing.parse(it.content, members) }.orEmpty()
}

/** 平台的思考开关参数（自动时不加）。 */
internal fun thinkingFor(member: Member, p: ProviderConfig): JsonObject = when (member.thinking) {
    // AUTO adds no parameters, so the platform's own default applies; unrecognised platforms also
    // get an empty object.
    Thinking.AUTO -> JsonObject(emptyMap())
    else -> {
        val on = member.thinking == Thinking.ON
        when (Thinking.platformOf(p)) {
            "qwen" -> buildJsonObject { put("enable_thinking", on) }
            "zhipu", "deepseek", "kimi" -> buildJsonObject { putJsonObject("thinking") { put("type", if (on) "enabled" else "disabled") } }
            else -> JsonObject(emptyMap())
        }
    }
}

/**
 * [member] 回答一次：建一条空的 AI 消息，边流边填；模型要联网就搜了再接着答。
 * [triggerId] 是它要回应的那条消息（上下文截到这里）；[inRound] 为真时接力模式能看到这一轮前面的人说的；
 * [note] 是额外交代；[mode] 是"再答一次"的要求（如 short / detail）。
 */
internal suspend fun Engine.reply(
    convId: String, member: Member, triggerId: String?, inRound: Boolean, note: String?, mode: String = "",
): Message {
    // The empty STREAMING message is stored before anything else, so every failure below has a
    // message to mark instead of leaving nothing.
    val shell = Message(newId(), convId, Role.AI, member.id, "", now(), MsgStatus.STREAMING)
    addMessage(shell)
    val p = state.provider(member.providerId)
        ?: return updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = "「${member.name}」还没接模型服务：到成员设置里选一家") }
    // A model id missing from the provider's list still gets a ModelInfo with default
    // capabilities.
    val model = p.models.firstOrNull { it.id == member.modelId } ?: ModelInfo(member.modelId)
    val conv = state.conversation(convId)
    // Social links are read only when the trigger is a user message.
    val links = snapshot(convId).firstOrNull { it.id == triggerId && it.role == Role.USER }?.let { socialNotes(it) }
    // The note and link text are joined by a blank line; if both are absent the result is blank
    // and becomes null, so no extra section is added.
    val working = contextFor(convId, member, triggerId, shell.id, inRound, listOfNotNull(note, links).joinToString("\n\n").ifBlank { null }, mode, model.vision).toMutableList()
    // 搜索模式为自动时，自己会联网的平台用它自带的（见 WebSearch.own），不再给 web_search
    val own = if (conv?.webSearch != false) search.own(p, state.settings) else null
    // 本地小模型瘦身：只给 SLIM_TOOLS 里的工具，工具结果截短
    val slim = LocalModel.slimOn(member, p)
    // Models without tool support get no tools at all, so the loop below runs just once.
    val tools = if (!model.tools) JsonArray(emptyList())
        else JsonArray(((if (conv?.webSearch != false && own == null) WEB_SEARCH_TOOL else JsonArray(emptyList())) + chatFileTools(conv) + chatTools(convId))
            .filter { !slim || it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.content in SLIM_TOOLS })
    var total = Usage()
    var sources = emptyList<SearchSource>()
    val steps = mutableListOf<ToolStep>()
    return try {
        // The "chat" usage tag is added only when the caller has not already set one, so an outer
        // tag keeps the cost attribution.
        withContext(if (coroutineContext[UsageTag] != null) EmptyCoroutineContext else UsageTag("chat", convId)) {
            var uses = 0
            while (true) {
                val r = coroutineScope {
                    replyCall(this, convId, shell, p, model, working, member, tools, own ?: JsonObject(emptyMap()), { s ->
                        sources = (sources + s).distinctBy { it.url }
                        runCatching { updateMessage(convId, shell.id, false) { it.copy(sources = sources) } }
                    }, thinkingFor(member, p))
                }
                // The first four counters add up across calls, while the last takes only the
                // latest call's prompt count.
                total = Usage(total.prompt + r.usage.prompt, total.completion + r.usage.completion,
                    total.cached + r.usage.cached, total.millis + r.usage.millis, r.usage.prompt)
                // The loop ends when a reply asks for no tools, or once uses passes MAX_TOOL_USES;
                // in that case the last reply is kept without running its tool calls.
                if (r.toolCalls.isEmpty() || ++uses > MAX_TOOL_USES) break
                // The assistant turn carrying the tool_calls ids must come before the matching
                // tool messages. Blank arguments become "{}" so the next request still holds valid
                // JSON.
                working += buildJsonObject {
                    put("role", "assistant"); put("content", r.content)
                    putJsonArray("tool_calls") {
                        r.toolCalls.forEach { tc ->
                            add(buildJsonObject {
                                put("id", tc.id); put("type", tc.type)
                                putJsonObject("function") { put("name", tc.name); put("arguments", tc.arguments.ifBlank { "{}" }) }
                            })
                        }
                    }
                }
                for (tc in r.toolCalls) {
                    if (tc.name in CHAT_FILE_NAMES || tc.name in CHAT_TOOL_NAMES) {
                        val (step, out) = if (tc.name in CHAT_FILE_NAMES) runChatFileTool(convId, shell.id, tc) else runChatTool(convId, shell.id, tc)
                        steps += step
                        runCatching { updateMessage(convId, shell.id, false) { it.copy(tools = steps.toList()) } }
                        // For slim local models the tool output is cut with CodeRunnerRules.clip,
                        // and only the clipped text is kept.
                        working += buildJsonObject { put("role", "tool"); put("tool_call_id", tc.id); put("content", if (slim) CodeRunnerRules.clip(out, SLIM_TOOL_TOKENS * 2).first else out) }
                        continue
                    }
                    // Arguments that fail to parse give a null query. That null, like a blank
                    // query or an unknown tool name, produces a failed "no such tool" step instead
                    // of throwing.
                    val query = runCatching { Json.parse(tc.arguments).jsonObject["query"]?.jsonPrimitive?.content }.getOrNull()
                    // runSearch receives a copy, so it skips URLs already cited and adds to that
                    // copy only; sources is merged again just below.
                    val (step, found) = if (tc.name == "web_search" && !query.isNullOrBlank()) runSearch(query, sources.toMutableList())
                        else ToolStep(tc.name, tc.arguments, ok = false, note = "没有这个工具") to emptyList()
                    steps += step.copy(id = tc.id)
                    sources = (sources + found).distinctBy { it.url }
                    runCatching { updateMessage(convId, shell.id, false) { it.copy(tools = steps.toList(), sources = sources) } }
                    // Results are numbered from 1, e.g. "[1] title\nurl\nsnippet", so the model
                    // can cite them by index.
                    val text = if (found.isEmpty()) step.note.ifBlank { "没有搜到结果" }
                        else found.mapIndexed { i, s -> "[${i + 1}] ${s.title}\n${s.url}\n${s.snippet}" }.joinToString("\n\n")
                    working += buildJsonObject { put("role", "tool"); put("tool_call_id", tc.id); put("content", text) }
                }
            }
        }
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.DONE, usage = total, tools = steps.toList(), sources = sources) }
    } catch (e: CancellationException) {
        // Stopping keeps the partial text and the usage so far; the cancellation is rethrown so
        // callers still unwind.
        runCatching { updateMessage(convId, shell.id) { it.copy(status = MsgStatus.STOPPED, usage = total) } }
        throw e
    } catch (e: Throwable) {
        storage.log("JxyChat", "${member.name} 出错：$e")
        // Any other failure is logged and recorded on the message, which is returned as the result
        // instead of being thrown.
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = friendlyError(e, p), usage = total) }
    }
}

/**
 * 一次模型调用，遇到限流或对方临时出错（429 / 5xx）耐心重试几次；重试前把这次已流出的半截收回。
 */
internal suspend fun Engine.chatPatiently(
    convId: String, msgId: String, p: ProviderConfig, modelId: String, block: suspend () -> ChatResult,
): ChatResult {
    // The message state from before the first attempt is what every retry restores, so text
    // streamed by a failed attempt is not duplicated.
    val before = snapshot(convId).firstOrNull { it.id == msgId }
    var tries = 0
    while (true) {
        try {
            return block()
        } catch (e: ApiException) {
            // Only 429 and 5xx responses are retried, at most three times (four attempts in
            // total); any other status is thrown at once.
            if (e.status != 429 && e.status !in 500..599 || ++tries > 3) throw e
            storage.log("JxyChat", "${p.name}/$modelId 返回 ${e.status}，第 $tries 次重试")
            if (before != null) runCatching { updateMessage(convId, msgId, false) { it.copy(content = before.content, reasoning = before.reasoning) } }
            // A server-given wait is clamped to 1–60 seconds; otherwise the backoff grows 3 s, 6
            // s, 9 s.
            delay(e.retryAfterMs?.coerceIn(1000, 60_000) ?: (3000L * tries))
        }
    }
}

/** 用户这句里的社媒链接（抖音、小红书、B 站…）：连着电脑时请电脑的浏览器读出作品内容，附进上下文（配图和视频挂到这句上）；没连上就提示用户。 */
private suspend fun Engine.socialNotes(m: Message): String? {
    val host = hostBrowser?.takeIf { it.online }
    // A URL ends at whitespace, at certain CJK punctuation or at a closing bracket. Only links
    // SocialLinks recognises are kept, with duplicates removed and at most three per message.
    val urls = Regex("""https?://[^\s，。、）)」]+""").findAll(m.content).map { it.value }.filter { SocialLinks.platformOf(it) != null }.distinct().take(3).toList()
    // With no online host the links are not read; the user gets an offline notice only if the
    // message actually held such links.
    if (host == null) return null.also { if (urls.isNotEmpty()) emit(com.ixratix.jixunying.model.Event.Notice(HostModels.PAGE_OFFLINE, error = true)) }
    val pages = urls.mapNotNull { u ->
        runCatching { runToolRead(host, u).takeIf { !SocialLinks.blocked(it) }?.let { page ->
            runCatching { attachPostMedia(m, u, page) }.onFailure { storage.log("JxyChat", "$u 的配图 / 视频没下成：$it") }
            // The non-null assertion holds because the URLs were filtered on platformOf being
            // non-null.
            SocialLinks.format(SocialLinks.platformOf(u)!!, page) } }.getOrNull()
    }
    return if (pages.isEmpty()) null else "用户发来的链接，电脑的浏览器读到的内容：\n\n" + pages.joinToString("\n\n")
}

/** 给 [member] 拼上下文：人设 + 日期 + 记忆 + 对话梗概 + 历史消息（截到 [triggerId]）。 */
private fun Engine.contextFor(
    convId: String, member: Member, triggerId: String?, selfId: String, inRound: Boolean, note: String?, mode: String, vision: Boolean,
): List<JsonObject> {
    val conv = state.conversation(convId)
    val all = snapshot(convId).filter { it.id != selfId }
    // A trigger id that is not found behaves like none, and the whole history is used.
    val cut = triggerId?.let { id -> all.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
    val relay = inRound && conv?.replyMode == ReplyMode.RELAY
    // The cut keeps the trigger itself, but relay replies within a round see everything, including
    // earlier answers in that round.
    val history = if (cut == null || relay) all else all.take(cut + 1)
    val memo = storage.loadMemo(convId)
    val names = conv?.memberIds.orEmpty().mapNotNull { state.member(it) }
    val today = Today.date()
    val lastUser = Quotes.spoken(history.lastOrNull { it.role == Role.USER }?.content.orEmpty())
    // 本地小模型瘦身：记忆按它的量取，历史只带最近 SLIM_HISTORY 条
    val p = state.provider(member.providerId)
    val slim = LocalModel.slimOn(member, p)
    // 记忆：完整记忆整份带上，联想记忆按用户这句挑相关的；会话或默认是"不用记忆"时不带
    val mem = state.settings.memory
    // A non-empty conversation memory mode overrides the global default.
    val memMode = conv?.memoryMode.orEmpty().ifEmpty { mem.mode }
    // "off" or disabled memory adds nothing. "recall" picks entries related to the last user line
    // within a character budget (3000, or a model-based size for slim models). Any other mode
    // takes every memory with an unlimited budget.
    val recalled = if (!mem.enabled || memMode == "off") null
        else if (memMode == "recall") pickMemories(conv?.memoryTopic.orEmpty(), lastUser, if (slim) LocalModel.memoryChars(p?.models?.firstOrNull { it.id == member.modelId }) else 3000)
        else pickMemories(conv?.memoryTopic.orEmpty(), "", Int.MAX_VALUE)
    recalled?.let { markRecalled(it.ids) }
    val sys = buildString {
        append(member.prompt.ifBlank { "你是「${member.name}」，一位乐于助人的 AI 助手。" })
        append("\n\n今天是 ").append(Today.describe(today)).append("。")
        DateMentions.notes(lastUser, today).takeIf { it.isNotEmpty() }?.let { append("\n提到的日子：").append(it.joinToString("；")) }
        if (names.size > 1) append("\n\n这是一个群聊，你是其中的「${member.name}」，其他成员：")
            .append(names.filter { it.id != member.id }.joinToString("、") { it.name }).append("。别人说的话前面标着【名字】；你回答时不要加自己的名字。")
        state.profile.name.takeIf { it.isNotBlank() }?.let { append("\n用户的称呼：").append(it).append("。") }
        recalled?.let { append(if (memMode == "recall") "\n\n和这会儿聊的相关的记忆：\n" else "\n\n关于用户的记忆：\n").append(it.text) }
        if (memo.summary.isNotBlank()) append("\n\n更早的对话梗概：\n").append(memo.summary)
        when (mode) {
            "short" -> append("\n\n这次请答得简短些。")
            "detail" -> append("\n\n这次请答得更详细、更完整。")
            "" -> {}
            else -> append("\n\n这次的要求：").append(mode)
        }
        note?.let { append("\n\n").append(it) }
    }
    val out = mutableListOf(sysMsg(sys))
    // Messages up to memo.upToTime are already covered by the summary and are skipped, as are
    // system notices and empty messages.
    val recent = history.filter { it.createdAt > memo.upToTime && it.role != Role.SYSTEM && (it.content.isNotBlank() || it.attachments.isNotEmpty()) }
        .let { if (slim) it.takeLast(SLIM_HISTORY + 1) else it }
    // Only the newest user message gets the large attachment budget and images.
    val lastUserId = recent.lastOrNull { it.role == Role.USER }?.id
    for (m in recent) {
        when {
            m.role == Role.USER -> out += userContent(m, m.id == lastUserId, vision)
            m.senderId == member.id -> out += buildJsonObject { put("role", "assistant"); put("content", m.content) }
            else -> {
                val who = state.member(m.senderId)?.name ?: "AI"
                // Other members' answers go in as user turns marked with the speaker's name, so
                // the model does not take them as its own.
                out += userMsg("【$who】${m.content}")
            }
        }
    }
    return out
}

/** 用户消息连同附件：文档贴文字，视频 / 音频贴字幕或转写（视频的帧给能看图的模型），最新一条的图片给能看图的模型。 */
private fun Engine.userContent(m: Message, latest: Boolean, vision: Boolean): JsonObject {
    val text = StringBuilder(m.content)
    val images = mutableListOf<String>()
    // Quoted attachments are expanded in the same way as the message's own.
    for (f in m.attachments + m.quoted) {
        if (f.kind == AttachmentKind.DOCUMENT) {
            val body = storage.fileText(f.id)
            // Document text is cut at 80,000 characters for the newest message and at 4,000 for
            // older ones.
            val cap = if (latest) 80_000 else 4_000
            if (f.isVideo || f.isAudio) {
                val meta = storage.fileMeta(f.id) ?: f
                // Video frames go only to a vision model, only for the newest message, and only
                // when frames exist.
                if (f.isVideo) appendVideo(meta, body, cap, vision && latest && meta.frames.isNotEmpty(), vision, text, images)
                else appendAudio(meta, body, cap, false, text, images)
                continue
            }
            text.append("\n\n[附件：").append(f.name).append("]")
            if (body == null) text.append("（读不出文字").append(f.note.takeIf { it.isNotBlank() }?.let { "：$it" } ?: "").append("）")
            else text.append("\n```\n").append(body.take(cap)).append(if (body.length > cap) "\n…（后面省略）\n```" else "\n```")
        } else {
            val url = if (vision && latest) imageDataUrl(f) else null
            // Images that are not sent, or cannot be read, leave a text placeholder so the model
            // still knows they were there.
            if (url != null) images += url else text.append("\n[图片：").append(f.name).append("]")
        }
    }
    // Without images the message is plain text; with images it becomes a multipart array with the
    // text part first.
    if (images.isEmpty()) return userMsg(text.toString())
    return buildJsonObject {
        put("role", "user")
        putJsonArray("content") {
            add(buildJsonObject { put("type", "text"); put("text", text.toString()) })
            images.forEach { u -> add(buildJsonObject { put("type", "image_url"); putJsonObject("image_url") { put("url", u) } }) }
        }
    }
}

/** 图片附件 → data: 地址；读不到为 null。 */
internal fun Engine.imageDataUrl(f: com.ixratix.jixunying.model.Attachment): String? = runCatching {
    "data:${f.mime.ifBlank { "image/png" }};base64," + java.util.Base64.getEncoder().encodeToString(runToolRefBytes(f))
}.getOrNull()

/** 联网搜一次，结果记成一个工具步骤；[seen] 里已有的来源不重复。 */
internal suspend fun Engine.runSearch(query: String, seen: MutableList<SearchSource>): Pair<ToolStep, List<SearchSource>> = try {
    // Results whose URL is already in seen are dropped, and the new ones are appended to the
    // caller's list.
    val found = search.search(query, searchSettings()).filter { s -> seen.none { it.url == s.url } }
    seen += found
    ToolStep("search", query, found, true, "搜到 ${found.size} 条") to found
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    // A search failure becomes a failed step instead of an exception; cancellation is still
    // rethrown above.
    ToolStep("search", query, emptyList(), false, "搜索失败：${friendlyError(e)}") to emptyList()
}

/** 一轮结束后的收尾：没起名的对话用第一句话起名，记下更新时间，太长就在后台压缩。 */
internal fun Engine.afterTurn(convId: String) {
    // The title comes from the first line of the first user message, cut to 20 characters, and
    // only while the title is still the default.
    val first = snapshot(convId).firstOrNull { it.role == Role.USER }?.content?.trim().orEmpty()
    updateState { s ->
        s.copy(conversations = s.conversations.map { c ->
            if (c.id != convId) c else c.copy(
                updatedAt = now(),
                title = if (c.title == "新对话" && first.isNotEmpty()) first.lines().first().take(20) else c.title,
            )
        })
    }
    compactLater(convId)
    // Memory extraction runs in the background, and its errors are swallowed so the turn is never
    // affected.
    scope.launch { runCatching { extractMemories(convId) } }
}

/** 梗概之后的文字超过记忆设置的 compressAt 字时压缩一次。 */
internal suspend fun Engine.compactIfLong(convId: String) {
    val memo = storage.loadMemo(convId)
    val rest = snapshot(convId).filter { it.createdAt > memo.upToTime }
    // For example, with compressAt at 6000, three unsummarised messages of 2,500 characters each
    // (7,500 in total) trigger compaction.
    if (rest.sumOf { it.content.length } > state.settings.memory.compressAt) compact(convId)
}

/** 把较早的消息（留最近 20 条）连同旧梗概交给记录员（没选就是对话里第一位成员）的模型，写成新梗概。 */
internal suspend fun Engine.compact(convId: String) {
    val conv = state.conversation(convId) ?: return
    val memo = storage.loadMemo(convId)
    val rest = snapshot(convId).filter { it.createdAt > memo.upToTime && it.content.isNotBlank() }
    // The 20 most recent non-blank messages always stay verbatim, so with 20 or fewer there is
    // nothing to compact.
    if (rest.size <= 20) return
    // With 25 messages, the oldest 5 are summarised and the newest 20 stay out of the summary.
    val old = rest.dropLast(20)
    val text = old.joinToString("\n") { m ->
        val who = if (m.role == Role.USER) "用户" else state.member(m.senderId)?.name ?: "AI"
        "$who：${m.content.take(2000)}"
    }
    val prompt = "把下面这段对话压缩成一份梗概（800 字以内），保留事实、结论、用户的要求和偏好，省掉客套：\n\n" +
        (if (memo.summary.isNotBlank()) "【之前的梗概】\n${memo.summary}\n\n" else "") + "【对话】\n$text"
    val summary = askRecorder(conv, "compact", prompt)
    // upToTime moves to the last summarised message, so contextFor skips those messages from then
    // on; an empty summary leaves the memo unchanged.
    if (summary.isNotBlank()) storage.saveMemo(convId, Storage.Memo(summary.trim(), old.last().createdAt))
}
