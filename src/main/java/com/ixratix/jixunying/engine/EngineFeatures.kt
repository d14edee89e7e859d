/*
 * Engine features beyond plain chat: council turns, stance judging and AI verification, image and
 * video generation, turning videos into frames and transcripts, deleting and searching
 * conversations, phone-desktop sync of config, ledger, channels and memories, and chunked file
 * transfer. Long-running work writes into a placeholder message that starts STREAMING and ends
 * DONE or ERROR, with cancellation always rethrown. Sync functions compare conversations by
 * syncKeyOf and use tombstones in conv-deleted.json so deleted chats are not brought back. Shared
 * top-level state: recentMade (videos waiting to be digested) and the per-Engine partial uploads
 * with their declared totals.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.ChannelBatch
import com.ixratix.jixunying.model.CheckMessage
import com.ixratix.jixunying.model.FileRead
import com.ixratix.jixunying.model.UploadDone
import com.ixratix.jixunying.model.UploadPart
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.ImageChoice
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.ImageTuning
import com.ixratix.jixunying.model.LedgerBatch
import com.ixratix.jixunying.model.MediaPick
import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.PeerConfig
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.Settings
import com.ixratix.jixunying.model.SpeechPick
import com.ixratix.jixunying.model.StanceEntry
import com.ixratix.jixunying.model.StanceOption
import com.ixratix.jixunying.model.StanceTopic
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.VideoChoice
import com.ixratix.jixunying.model.VideoPick
import com.ixratix.jixunying.model.appJson
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Engine 上聊天之外的家当：会审、立场、画图 / 视频、手机与电脑的同步、分段上传下载。

/** 联网搜索用的设置（搜索引擎、Key、方式）。 */
internal fun Engine.searchSettings(): Settings = state.settings

/** 后台算一下文档语义索引（有设置时）。 */
internal fun Engine.kickEmbedding() = launchBlock { runCatching { docs.kick() } }

// ── 会审 ──

/**
 * 会审：每位成员先各自独立回答；再匿名互评、排名次；最后由第一位成员当主席，
 * 看完回答、互评和平均名次写最终答案，代号换回真名。
 */
internal suspend fun Engine.councilTurn(conv: Conversation, members: List<Member>, userMsg: Message): Message? {
    // Only finished, non-empty answers take part; fewer than two means no council and a null
    // result.
    val answers = runTurnProduced(members, conv.id, userMsg).filter { it.status == MsgStatus.DONE && it.content.isNotBlank() }
    if (answers.size < 2) return null
    // Answers are shuffled before lettering so a letter does not reveal who answered or in what
    // order.
    val order = answers.shuffled()
    val lettered = order.mapIndexed { i, m -> Council.letters[i] to m.content }
    // Letter-to-name map used only at the end, by Council.reveal.
    val names = order.mapIndexed { i, m -> Council.letters[i] to (state.member(m.senderId)?.name ?: "AI") }.toMap()
    val prompt = Council.reviewPrompt(userMsg.content, lettered)
    // Every member reviews in parallel, including those whose answer was dropped; failed or blank
    // reviews are discarded.
    val reviews = withContext(UsageTag("council", conv.id)) {
        coroutineScope {
            members.map { m ->
                async { runCatching { state.provider(m.providerId)?.let { p -> llm.chat(p, m.modelId, listOf(userMsg(prompt))) { _, _ -> }.content } }.getOrNull() }
            }.awaitAll().filterNotNull().filter { it.isNotBlank() }
        }
    }
    // Reviews whose ranking cannot be parsed are left out of the average.
    val avg = Council.averageRanks(reviews.mapNotNull { Council.parseRanking(it, lettered.size) }, lettered.size)
    // The chair is the first member of the list given, not the first answer.
    val chair = members.first()
    val p = state.provider(chair.providerId) ?: return null
    // Placeholder message under CHAIR_ID; streamed text is appended to it as it arrives.
    val shell = Message(newId(), conv.id, Role.AI, CHAIR_ID, "", now(), MsgStatus.STREAMING)
    addMessage(shell)
    return try {
        val r = withContext(UsageTag("council", conv.id)) {
            llm.chat(p, chair.modelId, listOf(userMsg(Council.chairPrompt(userMsg.content, lettered, reviews, avg)))) { c, t -> appendDelta(conv.id, shell.id, c, t) }
        }
        // Letters in the final answer are swapped back to member names before it is stored.
        updateMessage(conv.id, shell.id) { it.copy(content = Council.reveal(r.content, names), status = MsgStatus.DONE, usage = r.usage) }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        updateMessage(conv.id, shell.id) { it.copy(status = MsgStatus.ERROR, error = friendlyError(e, p)) }
    }
}

// ── 立场 ──

/**
 * 本轮表态判定：用户这句是在问一个有几种说法的问题时，记下议题和选项，再把每位成员这轮选了哪个记进立场时间线。
 * [independent] 是这轮各自独立作答的成员；[calledBy] 是谁点名让谁说的（记在 by 里）。
 */
internal suspend fun Engine.judgeStances(
    convId: String, trigger: Message, round: List<Message>, independent: Set<String>, calledBy: Map<String, String>,
) {
    // 裁判：记忆设置里选了就用它，没选用这轮第一位能用的成员
    val set = state.settings.memory
    // The judge is the memory settings' provider and model when both are set; otherwise the first
    // round message whose sender and provider both resolve; with neither, nothing is judged.
    val judge = state.provider(set.judgeProviderId)?.takeIf { set.judgeModelId.isNotBlank() }?.let { it to set.judgeModelId }
        ?: round.firstNotNullOfOrNull { m -> state.member(m.senderId)?.let { mem -> state.provider(mem.providerId)?.let { it to mem.modelId } } } ?: return
    // 盲评时裁判只看到代号（甲、乙…），判完按代号对回成员
    val label = round.mapIndexed { i, m -> m.id to if (set.judgeAnonymous) Council.letters.getOrElse(i) { "${i + 1}号" } else state.member(m.senderId)?.name ?: "AI" }.toMap()
    // Answers are capped at 3000 chars and the question at 2000 to bound the prompt.
    val said = round.filter { it.content.isNotBlank() }.joinToString("\n\n") { m -> "【${label[m.id]}】\n${m.content.take(3000)}" }
    val prompt = "用户问：\n${trigger.content.take(2000)}\n\n几位 AI 的回答：\n\n$said\n\n" +
        "如果用户问的是一个有几种不同说法、可以表态的问题（是非、选哪个、对不对），把它写成议题，列出选项，再写每位 AI 选了哪个。" +
        "只回 JSON：{\"question\":\"议题\",\"options\":[{\"key\":\"a\",\"text\":\"选项\"}],\"stances\":{\"AI 名字\":{\"option\":\"a\",\"why\":\"一句话理由\"}}}。" +
        "不是这种问题就回 {}。"
    val r = withContext(UsageTag("stance", convId)) { llm.chat(judge.first, judge.second, listOf(userMsg(prompt))) { _, _ -> } }
    // A reply without a JSON object, or "{}" with no question, ends the judging quietly.
    val o = jsonObjectIn(r.content) ?: return
    val question = str(o, "question")?.takeIf { it.isNotBlank() } ?: return
    // Options without a key are skipped; a topic needs at least two.
    val options = (o["options"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let { op -> str(op, "key")?.let { k -> StanceOption(k, str(op, "text").orEmpty()) } } }.orEmpty()
    if (options.size < 2) return
    val stances = o["stances"] as? JsonObject ?: JsonObject(emptyMap())
    // An entry is kept only when the sender is a known member and the judge gave its label an
    // option key that exists.
    val entries = round.mapNotNull { m ->
        state.member(m.senderId) ?: return@mapNotNull null
        val s = stances[label[m.id]] as? JsonObject ?: return@mapNotNull null
        val opt = str(s, "option")?.takeIf { k -> options.any { it.key == k } } ?: return@mapNotNull null
        StanceEntry(m.senderId, m.id, trigger.id, opt, first = m.senderId in independent, why = str(s, "why").orEmpty(),
            by = calledBy[m.senderId].orEmpty(), time = m.createdAt)
    }
    // A topic is identified by conversation plus triggering message; an existing topic keeps its
    // question and options and only gains entries.
    val topic = state.stances.firstOrNull { it.convId == convId && it.askId == trigger.id }
    val t = (topic ?: StanceTopic(newId(), convId, trigger.id, question, options, createdAt = now()))
        .let { it.copy(entries = it.entries + entries, updatedAt = now()) }
    // The topic replaces its old copy and the list is re-sorted by creation time.
    updateState { s -> s.copy(stances = (s.stances.filter { it.id != t.id } + t).sortedWith(StanceTopicCreatedAtComparator())) }
    // 新议题：开着 AI 判定时后台请 AI 联网核验一次
    if (topic == null && set.aiVerify) launchFor(convId) { runCatching { TopicVerification(this, t).run() } }
    // The count is recomputed from state after the update, and stanceAt is stamped now.
    updateConversation(convId) { it.copy(stanceTopics = state.stances.count { s -> s.convId == convId }, stanceAt = now()) }
}

/** 请 AI 联网核验一个议题：给出它的见解（选项 / none / open）、理由和来源。 */
internal suspend fun Engine.verifyTopic(topicId: String) {
    val topic = state.stances.firstOrNull { it.id == topicId } ?: return
    // Verification uses the first member of the conversation that still exists, with that member's
    // provider.
    val m = state.conversation(topic.convId)?.memberIds?.firstNotNullOfOrNull { state.member(it) } ?: return
    val p = state.provider(m.providerId) ?: return
    val opts = topic.options.joinToString("\n") { "${it.key}：${it.text}" }
    val messages = mutableListOf(userMsg(
        "议题：${topic.question}\n选项：\n$opts\n\n需要的话先用 web_search 查证。最后只回 JSON：" +
            "{\"verdict\":\"选项 key，或 none（都不对）、open（还没定论）\",\"reason\":\"理由\"}"))
    // Both holders are filled by aiVerifyTopicLoop: the final chat result and the search sources
    // it gathered.
    val result = Ref.ObjectRef<ChatResult>()
    val sources = Ref.ObjectRef<List<SearchSource>>().apply { element = emptyList() }
    val tools = buildJsonArray {
        add(buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", "web_search"); put("description", "联网搜索")
                put("parameters", Json.parse("""{"type":"object","properties":{"query":{"type":"string"}},"required":["query"]}"""))
            }
        })
    }
    withContext(UsageTag("stance", topic.convId)) { aiVerifyTopicLoop(this@verifyTopic, result, p, m.modelId, messages, tools, sources) }
    // A reply with no JSON object leaves the topic unchanged.
    val o = jsonObjectIn(result.element.content) ?: return
    updateState { s ->
        s.copy(stances = s.stances.map {
            // Missing verdict or reason fields are stored as empty strings.
            if (it.id != topicId) it else it.copy(aiVerdict = str(o, "verdict").orEmpty(), aiReason = str(o, "reason").orEmpty(),
                aiSources = sources.element, updatedAt = now())
        })
    }
}

// ── 画图、视频 ──

/** 自动选一家能画图的服务画一张（OpenAI 式 images/generations）。 */
internal suspend fun Engine.paintAuto(prompt: String, size: String, choice: ImageChoice): Engine.Painted {
    // A missing provider is reported with the same message as having no image model.
    val p = state.provider(choice.providerId) ?: throw IllegalStateException(NO_IMAGE_MODEL)
    // 按型号调：补审美描述、负面提示词、改写开关，图按目标像素放大（保持比例）
    val plan = ImageTuning.plan(choice.modelId, prompt)
    val wh = size.split('x').mapNotNull { it.trim().toIntOrNull() }
    // When the plan sets a pixel budget and size parses as WxH, both sides scale by sqrt(pixels /
    // (W*H)); e.g. 1024x768 with 2,000,000 pixels gives k ≈ 1.5947 and "1633x1225". Otherwise size
    // is sent unchanged.
    val sized = plan.pixels?.takeIf { wh.size == 2 }?.let { px -> kotlin.math.sqrt(px.toDouble() / (wh[0].toLong() * wh[1])) }
        ?.let { k -> "${kotlin.math.round(wh[0] * k).toInt()}x${kotlin.math.round(wh[1] * k).toInt()}" } ?: size
    val resp = Http.client(proxyFor(p)).post(p.baseUrl.trimEnd('/') + "/images/generations") {
        // The Authorization header is sent only when an API key is set.
        if (p.apiKey.isNotBlank()) header("Authorization", "Bearer ${p.apiKey.trim()}")
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
            // One image per request; negative prompt, rewrite flag and seed are added only when
            // the plan sets them.
            put("model", choice.modelId); put("prompt", plan.prompt); put("size", sized); put("n", 1)
            plan.negative?.let { put("negative_prompt", it) }
            plan.rewrite?.let { put("prompt_extend", it) }
            plan.seed?.let { put("seed", it) }
        }.toString())
    }
    val text = resp.bodyAsText()
    // Any non-2xx status becomes an ApiException carrying the body.
    if (resp.status.value !in 200..299) throw ApiException(resp.status.value, text)
    // A body without a first data object is treated as a bad gateway (502).
    val item = Json.parse(text).jsonObject["data"]?.jsonArray?.firstOrNull() as? JsonObject ?: throw ApiException(502, text)
    // Inline Base64 is preferred; otherwise the returned URL is fetched through the same proxy.
    val bytes = str(item, "b64_json")?.let { Base64.decode(it) }
        ?: str(item, "url")?.let { Http.client(proxyFor(p)).get(it).readRawBytes() } ?: throw ApiException(502, text)
    // The cost is booked under the conversation from the UsageTag in context, or none; any billing
    // failure counts as 0.
    val cost = runCatching { costs.bill(p, choice.modelId, "image", units = 1.0, convId = coroutineContext[UsageTag]?.convId.orEmpty(),
        booked = MediaPick.imageCost(state, p.id, choice.modelId)).cost }.getOrDefault(0.0)
    // Byte 1 is 'P' in the PNG signature, so that marks PNG; everything else is labelled JPEG.
    return Engine.Painted(bytes, if (bytes.size > 3 && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg", choice.modelId, cost)
}

/** 画图用哪个模型：设置里选的；没选就自动挑第一家，跳过实测后放弃的家族（[words] 点了名的除外；只剩放弃了的就还用第一家）。 */
internal fun Engine.imageChoice(words: String): ImageChoice? {
    // Candidates come from all configured providers in their order.
    val all = ImagePick.candidates(state.providers)
    // An explicit settings pick wins; then the first candidate not dropped or named in the user's
    // words; then simply the first; null when there are none.
    return MediaPick.image(state, state.settings.imageGen.modelId)
        ?: all.firstOrNull { !ImageTuning.dropped(it.modelId) || ImageTuning.namedIn(it.modelId, words) } ?: all.firstOrNull()
}

/** 聊天里直接画图：用用户这句话当提示词，画好的图挂在一条画师消息下。 */
internal suspend fun Engine.drawDirect(convId: String, userMsg: Message) {
    // The placeholder is added before the model is picked, so even the no-model error shows on a
    // painter message.
    val shell = Message(newId(), convId, Role.AI, PAINTER_ID, "", now(), MsgStatus.STREAMING)
    addMessage(shell)
    val choice = imageChoice(userMsg.content)
        ?: return run { updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = NO_IMAGE_MODEL) } }
    try {
        val painted = withContext(UsageTag("image", convId)) { paintAuto(userMsg.content.trim(), state.settings.imageGen.size, choice) }
        // File name is "画-<now>" with png or jpg taken from the MIME type.
        val a = Attachment(newId(), "画-${now()}.${if (painted.mime == "image/png") "png" else "jpg"}", painted.mime,
            painted.bytes.size.toLong(), AttachmentKind.GENERATED_IMAGE, generated = true)
        // Stored before the message refers to it by id.
        storage.putFile(a, painted.bytes, null)
        val ref = Ref.ObjectRef<Message>()
        val step = ToolStep("image", userMsg.content.trim(), note = "${choice.providerName} · ${painted.model} · ${MediaPick.imagePriceText(state, choice.providerId, painted.model)}", id = newId(), image = a.id)
        // The attachment, the image step and the DONE status are applied as two separate updates.
        updateMessage(convId, shell.id) { editImageAttach(ref, a, step, "", it) }
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.DONE) }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = friendlyError(e)) }
    }
}

/** 把改好 / 画好的图挂到消息上：附件加上这张图、工具步骤记下，正文接上 [text]；结果也放进 [ref]。 */
@Suppress("UNCHECKED_CAST")
internal fun editImageAttach(ref: Ref.ObjectRef<*>, a: Attachment, step: ToolStep, text: String, m: Message): Message =
    m.copy(attachments = m.attachments + a, tools = m.tools.filter { it.id != step.id } + step, content = m.content + text)
        .also { (ref as Ref.ObjectRef<Message>).element = it }

/** 聊天里直接做视频：用这句话当提示词，本机文件 [paths] 当参考素材。 */
internal suspend fun Engine.videoDirect(convId: String, userMsg: Message, prompt: String, paths: List<String>) {
    val shell = Message(newId(), convId, Role.AI, VIDEO_ID, "", now(), MsgStatus.STREAMING)
    addMessage(shell)
    // Paths that are not existing files are dropped; video files get their bytes and duration,
    // every other file is sent as an image.
    val inputs = paths.map(::File).filter { it.isFile }.map { f ->
        val mime = VideoMedia.mimeOf(f.name)
        if (mime.startsWith("video/")) readVideoBytes(f).let { VideoInput(com.ixratix.jixunying.model.VideoMediaUse.VIDEO, f.name, mime, it, seconds = VideoMedia.durationOf(f.name, mime, it)) }
        else VideoInput(com.ixratix.jixunying.model.VideoMediaUse.IMAGE, f.name, mime, ReadAttachmentBytes(f).run())
    }
    // The picker gets the set of input kinds; note explains why no choice was made.
    val (choice, note) = MediaPick.video(state, null, inputs.map { it.use }.toSet())
    // With no usable provider the placeholder ends in ERROR with the picker's note or a default
    // hint.
    val p = choice?.let { state.provider(it.providerId) }
        ?: return run { updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = note ?: "还没有能做视频的服务商：到 设置 → 模型服务 加一家（如阿里百炼）") } }
    val v = state.settings.videoGen
    // 素材不合这个模型的规矩就先说清楚，什么都不传
    VideoMedia.check(choice.model, inputs, v.duration)?.let { msg -> return run { updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = msg) } } }
    val stepId = newId()
    val tag = UsageTag("video", convId)
    // The step card starts as "submitting" and replaces any earlier tool steps on the placeholder.
    updateMessage(convId, shell.id) { it.copy(tools = listOf(ToolStep("video", prompt, id = stepId, note = "提交中"))) }
    // taskId is set through onTask as soon as the service accepts the job; made is set by
    // makeVideoKeep.
    val taskId = Ref.ObjectRef<String>()
    val made = Ref.ObjectRef<Attachment>()
    try {
        val res = withContext(tag) {
            // Status notes update the card without persisting (persist = false).
            videos.generate(p, choice.model.id, prompt, v.resolution, v.duration, v.ratio, v.audio, inputs,
                onTask = { taskId.element = it },
                onStatus = { s -> makeVideoStep(convId, shell.id, stepId, false) { it.copy(note = s) } })
        }
        // No earlier cost, swap note or arguments apply to a direct request, hence 0.0, an empty
        // holder and an empty object.
        makeVideoKeep(choice, convId, shell.id, 0.0, Ref.ObjectRef<String>(), JsonObject(emptyMap()), made, p, tag, stepId, res, "")
        // The finished video is queued so its frames are digested before the next turn.
        made.element?.let { digestMade(convId, shell.id, it) }
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.DONE) }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // 停下时按任务编号取消或等完记账
        withContext(NonCancellable, MakeVideoStopped(this, taskId, choice, v, v.duration, inputs, tag, p, convId, shell.id, stepId, made, 0.0, Ref.ObjectRef(), JsonObject(emptyMap())))
        throw e
    } catch (e: VideoGen.DownloadFailed) {
        makeVideoBill(choice, p, tag, e.usage, e.resolution)
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = e.message.orEmpty()) }
    } catch (e: Throwable) {
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = friendlyError(e, p)) }
    }
}

/** 改视频这一步的卡片。 */
internal fun Engine.makeVideoStep(convId: String, msgId: String, stepId: String, persist: Boolean, f: (ToolStep) -> ToolStep): Message? =
    runCatching { updateMessage(convId, msgId, persist) { m -> m.copy(tools = m.tools.map { if (it.id == stepId) f(it) else it }) } }.getOrNull()

/** 视频做好了：记账、存成附件挂到消息上（[made] 里放这个附件），卡片写上秒数和费用。 */
internal fun Engine.makeVideoKeep(
    choice: VideoChoice, convId: String, msgId: String, cost: Double, swapped: Ref.ObjectRef<String>, args: JsonObject,
    made: Ref.ObjectRef<Attachment>, p: ProviderConfig, tag: UsageTag?, stepId: String, res: VideoGen.Result, note: String,
) {
    // Billing happens first so the card can show the cost.
    val bill = makeVideoBill(choice, p, tag, res.usage, res.resolution)
    val a = Attachment(newId(), "视频-${now()}.mp4", "video/mp4", res.bytes.size.toLong(), AttachmentKind.DOCUMENT,
        generated = true, seconds = res.seconds.toInt())
    storage.putFile(a, res.bytes, null)
    made.element = a
    // A failure to attach to the message is ignored; the file is already stored.
    runCatching { updateMessage(convId, msgId) { it.copy(attachments = it.attachments + a) } }
    makeVideoStep(convId, msgId, stepId, true) {
        // e.g. an earlier cost of 0.0 with this bill at 1.2 shows "约 1.20 元", followed by note and
        // the swap text in parentheses when set.
        it.copy(ok = true, note = "做好了：${VideoMedia.fmt(res.seconds)} 秒 ${res.resolution}，约 ${"%.2f".format(cost + bill)} 元$note" +
            (swapped.element?.let { s -> "（$s）" } ?: ""))
    }
}

/** 视频按秒记账，参考图超出免费张数的按张另记，返回这笔的钱。 */
internal fun Engine.makeVideoBill(choice: VideoChoice, p: ProviderConfig, tag: UsageTag?, usage: VideoGen.Usage, resolution: String): Double =
    runCatching { VideoPick.billingModel(choice.model.id, resolution).let { m -> costs.bill(p, m, "video", units = usage.total, convId = tag?.convId.orEmpty(),
        booked = MediaPick.videoCost(state, p.id, m, kotlin.math.ceil(usage.total).toInt())).cost } }.getOrDefault(0.0) +
        (usage.images - VideoPick.freeImages(choice.model.id)).takeIf { it > 0 }.let { n -> if (n == null) 0.0 else runCatching {
            // The total is seconds billed as video plus reference images beyond the model's free
            // count billed as images, e.g. 3 images with 1 free bills 2 at imageCost × 2. Either
            // part that fails to bill counts as 0.
            VideoPick.billingModel(choice.model.id, resolution, "图片").let { m -> costs.bill(p, m, "image", units = n.toDouble(), convId = tag?.convId.orEmpty(),
                booked = MediaPick.imageCost(state, p.id, m) * n).cost } }.getOrDefault(0.0) }

/** 记下刚做好的视频，下一轮对话前把它的画面消化成文字。 */
internal fun Engine.digestMade(convId: String, msgId: String, a: Attachment) {
    // Each conversation gets its own queue; the lock is needed because the map is a plain HashMap
    // used from several coroutines.
    synchronized(recentMade) { recentMade.getOrPut(convId) { mutableListOf() } += a }
}
/**
 * Top-level and keyed only by conversation id, so it is shared by every Engine.
 */
private val recentMade = HashMap<String, MutableList<Attachment>>()

/** 消化这一轮之前刚做好的视频（见 [digestMade]）。 */
internal suspend fun Engine.digestRecentMade(convId: String) {
    // Taking and removing the queue in one locked step means each video is digested at most once.
    val list = synchronized(recentMade) { recentMade.remove(convId).orEmpty() }
    list.forEach { digestVideo(it) }
}

/** 消息里的视频：抽几帧存进附件信息，让能看图的模型看到画面。 */
internal suspend fun Engine.digestVideosIn(m: Message) {
    // Only videos without frames yet are digested.
    m.attachments.filter { it.isVideo && it.frames.isEmpty() }.forEach { digestVideo(it) }
}

private suspend fun Engine.digestVideo(a: Attachment) {
    // The stored metadata is preferred, since it may already have frames.
    val meta = storage.fileMeta(a.id) ?: a
    if (meta.frames.isNotEmpty()) return
    // The bytes go to a temp file for frame and audio extraction; it is deleted in finally on
    // every path.
    val tmp = createTempVideoFile()
    try {
        tmp.writeBytes(storage.fileBytes(a.id))
        val (frames, secs) = digestVideoFrames(tmp)
        // 声音交给听写，写成这段视频的文字；没声音不发给服务商
        val heard = digestVideoAudio(tmp)?.first?.takeIf { SpeechText.parseWav(it)?.let(SpeechText::isSilent) != true }?.let { wav ->
            SpeechPick.forAsr(state)?.let { c -> state.provider(c.providerId)?.let { sp -> runCatching { speech.transcribe(sp, c.modelId, wav) }.getOrNull() } }
        }
        // Every frame becomes its own JPEG attachment with a fresh id.
        val ids = frames.map { bytes ->
            newId().also { id -> storage.putFile(Attachment(id, "$id.jpg", "image/jpeg", bytes.size.toLong(), AttachmentKind.IMAGE), bytes, null) }
        }
        // The video entry is rewritten with frame ids and seconds; existing text is kept and the
        // transcript is used only when there is none.
        storage.putFile(meta.copy(frames = ids, seconds = secs.toInt()), storage.fileBytes(a.id), storage.fileText(a.id) ?: heard)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Failures are only logged, so a bad video never breaks the turn; cancellation is still
        // rethrown above.
        storage.log("JxyVideo", "视频 ${a.name} 抽帧没成：$e")
    } finally {
        tmp.delete()
    }
}

/** 视频附件写进上下文：字幕 / 说明文字，[withFrames] 时把抽好的帧当图片给。 */
internal fun Engine.appendVideo(meta: Attachment, body: String?, cap: Int, withFrames: Boolean, vision: Boolean, text: StringBuilder, images: MutableList<String>) {
    // The header carries the length only when seconds is above 0.
    text.append("\n\n[视频：").append(meta.name).append(if (meta.seconds > 0) "，${meta.seconds} 秒" else "").append("]")
    // Body text is capped at cap chars.
    body?.let { text.append("\n").append(it.take(cap)) }
    // Frames whose metadata is gone are skipped. Without frames, only a non-vision model gets the
    // note that it cannot see the video; a vision model gets nothing added.
    if (withFrames) meta.frames.mapNotNull { id -> storage.fileMeta(id)?.let { imageDataUrl(it) } }.let { images += it }
    else if (!vision) text.append("（这个模型看不了画面）")
}

/** 音频附件写进上下文：有转写就贴转写。 */
internal fun Engine.appendAudio(meta: Attachment, body: String?, cap: Int, withFrames: Boolean, text: StringBuilder, images: MutableList<String>) {
    text.append("\n\n[音频：").append(meta.name).append(if (meta.seconds > 0) "，${meta.seconds} 秒" else "").append("]")
    // Without a body, a "not transcribed yet" marker is written instead.
    body?.let { text.append("\n").append(it.take(cap)) } ?: text.append("（还没有转写）")
}

/** 对话里按名字（或 id）找一张图。 */
internal fun Engine.convImage(convId: String, name: String): Attachment? =
    snapshot(convId).asReversed().flatMap { it.attachments + it.quoted }
        .firstOrNull { (it.kind != AttachmentKind.DOCUMENT) && (it.id == name || it.name == name) }

// ── 对话的删除与历史搜索 ──

/** 删掉的对话的墓碑（同步时别让对端把它们送回来）。 */
internal fun Engine.convTombstones(): List<com.ixratix.jixunying.model.MemoryTombstone> =
    storage.read("conv-deleted.json", kotlinx.serialization.builtins.ListSerializer(com.ixratix.jixunying.model.MemoryTombstone.serializer())).orEmpty()

/** 删对话：先停下它正在跑的，再删消息文件和改动留的原件，留下墓碑。 */
internal fun Engine.deleteConversations(ids: List<String>): CommandResult {
    // Only ids that exist are handled; unknown ids are ignored.
    val gone = state.conversations.filter { it.id in ids }
    // Each conversation is stopped before its messages and backups are deleted.
    gone.forEach { c -> stop(c.id); storage.deleteMessages(c.id); codeBackup(c.id).deleteAll() }
    updateState { s -> s.copy(conversations = s.conversations.filter { it.id !in ids }) }
    // Code conversations have no sync key, so they leave no tombstone.
    val keys = gone.mapNotNull { syncKeyOf(it) }.toSet()
    // A re-deleted key gets its tombstone replaced with a new time.
    storage.write("conv-deleted.json", kotlinx.serialization.builtins.ListSerializer(com.ixratix.jixunying.model.MemoryTombstone.serializer()),
        convTombstones().filter { it.id !in keys } + keys.map { com.ixratix.jixunying.model.MemoryTombstone(it, now()) })
    // The count is of conversations actually found, not of ids given.
    return CommandResult(true, "删掉了 ${gone.size} 个对话")
}

/** 在所有对话的消息里找 [query]：命中越多、越靠前分越高，同分新的在前。 */
internal fun Engine.searchHistory(query: String, limit: Int): List<com.ixratix.jixunying.model.HistoryHit> {
    // Matching ignores case and surrounding spaces; a blank query finds nothing.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return emptyList()
    val hits = state.conversations.flatMap { c ->
        snapshot(c.id).mapNotNull { m ->
            val text = m.content.lowercase()
            val at = text.indexOf(q).takeIf { it >= 0 } ?: return@mapNotNull null
            // Score = occurrences (overlapping, counted by windowed) plus 1/(1 + at/200); e.g.
            // query "ab" in "abab" gives 2 + 1 = 3, and a single match at index 400 gives 1 + 1/3.
            val score = text.windowed(q.length).count { it == q } + 1f / (1 + at / 200f)
            val sender = if (m.role == Role.USER) "我" else state.member(m.senderId)?.name ?: "AI"
            // Snippet runs from 30 chars before the match to 60 after, clipped to the text, with
            // newlines turned into spaces.
            score to com.ixratix.jixunying.model.HistoryHit(c.id, c.title, m.id, sender,
                m.content.substring((at - 30).coerceAtLeast(0), (at + q.length + 60).coerceAtMost(m.content.length)).replace('\n', ' '), m.createdAt)
        }
    }
    // Highest score first, newer message first on ties, then cut to limit.
    return hits.sortedWith(compareByDescending<Pair<Float, com.ixratix.jixunying.model.HistoryHit>> { it.first }.thenByDescending { it.second.time })
        .take(limit).map { it.second }
}

// ── 手机与电脑同步 ──

/** 对端的配置先对齐：同一家服务（地址 + Key 一样）两边 id 不同时，改用对端的 id，免得合并后出现两份。 */
internal fun Engine.alignToPeer(theirs: PeerConfig) {
    // Only local providers whose id the peer lacks are candidates; they match a peer provider with
    // the same base URL (trailing slash ignored), API key and kind.
    val rename = state.providers.mapNotNull { mine ->
        if (theirs.providers.any { it.id == mine.id }) return@mapNotNull null
        theirs.providers.firstOrNull { it.baseUrl.trimEnd('/') == mine.baseUrl.trimEnd('/') && it.apiKey == mine.apiKey && it.kind == mine.kind }
            ?.let { mine.id to it.id }
    }.toMap()
    // Nothing matched, so state is left alone.
    if (rename.isEmpty()) return
    // Members pointing at a renamed provider are moved to the new id too.
    updateState { s ->
        s.copy(providers = s.providers.map { p -> rename[p.id]?.let { p.copy(id = it) } ?: p },
            members = s.members.map { m -> rename[m.providerId]?.let { m.copy(providerId = it) } ?: m })
    }
}

/** 拿本机的配置给 [merge] 合并，合并结果落回本机（电脑副本留着），并返回它。 */
internal fun Engine.mergePeerConfig(merge: (PeerConfig) -> PeerConfig): PeerConfig {
    val s = state
    // Providers reached through the host are not sent to the merge.
    val mine = PeerConfig(s.providers.filter { !it.viaHost }, s.members, s.configDeleted, convTombstones())
    val merged = merge(mine)
    // 对端删掉的对话，这边也删（删之后又有新内容的留着）
    val dead = s.conversations.filter { c -> merged.convDeleted.any { it.id == syncKeyOf(c) && it.deletedAt > convChangedAt(c) } }
    // deleteConversations also writes tombstones, but the write below replaces the file with
    // exactly merged.convDeleted.
    if (dead.isNotEmpty()) deleteConversations(dead.map { it.id })
    storage.write("conv-deleted.json", kotlinx.serialization.builtins.ListSerializer(com.ixratix.jixunying.model.MemoryTombstone.serializer()), merged.convDeleted)
    // Merged providers plus local via-host ones the merge does not contain; members and
    // deleted-config lists are taken from the merge wholesale.
    updateState { st ->
        st.copy(providers = merged.providers + st.providers.filter { it.viaHost && merged.providers.none { m -> m.id == it.id } },
            members = merged.members, configDeleted = merged.deleted)
    }
    return merged
}

/**
 * Ledger sync is passed straight to the cost book.
 */
internal fun Engine.exportLedger(since: Long, limit: Int): LedgerBatch = costs.export(since, limit)
internal fun Engine.importLedger(batch: LedgerBatch, device: String): Int = costs.import(batch, device)

/** 聊天在两台设备间的同一个身份：Code 对话不同步。 */
internal fun Engine.syncKeyOf(c: Conversation): String? = if (c.isCode) null else c.channel.ifBlank { c.id }

/**
 * The latest of updatedAt, editedAt and createdAt; compared against tombstone times.
 */
internal fun Engine.convChangedAt(c: Conversation): Long = maxOf(c.updatedAt, c.editedAt, c.createdAt)

/** 把这个聊天里 [since] 之后的消息（最多 [limit] 条）打包给对端。 */
internal fun Engine.exportChannel(chat: String, since: Long, limit: Int): ChannelBatch {
    // No matching conversation gives an empty batch carrying only the channel.
    val conv = state.conversations.firstOrNull { syncKeyOf(it) == chat } ?: return ChannelBatch(chat)
    // Streaming messages are held back until finished; the rest are sent oldest first.
    val all = snapshot(conv.id).filter { it.createdAt > since && it.status != MsgStatus.STREAMING }.sortedWith(CreatedAtComparator())
    // e.g. since 100, limit 2, messages at 150, 200 and 250: sends 150 and 200, more is true and
    // until is 200, so the peer asks again from 200.
    val part = all.take(limit)
    return ChannelBatch(chat, conv.title, part, conv.memberIds.associateWith { state.member(it)?.name.orEmpty() }, conv,
        more = all.size > limit, until = part.lastOrNull()?.createdAt ?: since)
}

/** 收下对端打包来的消息：没有这个聊天就按对端的样子建一个；已有的消息不重复。返回新收的条数。 */
internal fun Engine.importChannel(batch: ChannelBatch, peer: String): Int {
    // A batch with neither messages nor conversation data changes nothing.
    if (batch.messages.isEmpty() && batch.meta == null) return 0
    // 这边删过、之后对端又没有新内容的，不复活
    val newest = batch.messages.maxOfOrNull { it.createdAt } ?: 0L
    // Applies only when no local conversation has this key; newest is 0 for a data-only batch, so
    // any tombstone for the channel blocks it.
    if (state.conversations.none { syncKeyOf(it) == batch.channel } && convTombstones().any { it.id == batch.channel && it.deletedAt >= newest }) return 0
    // A missing conversation is built from the peer's data (or a bare one), keeping its id unless
    // that id is taken here; code is cleared because code conversations do not sync.
    val conv = state.conversations.firstOrNull { syncKeyOf(it) == batch.channel }
        ?: (batch.meta ?: Conversation(batch.channel, title = batch.title)).let { m ->
            val c = m.copy(id = if (state.conversation(m.id) == null) m.id else newId(), channel = batch.channel, code = null)
            updateState { s -> s.copy(conversations = listOf(c) + s.conversations) }
            c
        }
    val list = messages(conv.id)
    // Deduplicated by message id under the list's lock, re-homed to the local conversation, then
    // re-sorted by creation time.
    val fresh = synchronized(list) {
        batch.messages.filter { m -> list.none { it.id == m.id } }.map { it.copy(conversationId = conv.id) }.also { list += it; list.sortWith(CreatedAtComparator()) }
    }
    // A conversation created above stays even when no new message arrived.
    if (fresh.isEmpty()) return 0
    save(conv.id)
    emit(Event.Messages(conv.id, snapshot(conv.id)))
    // updatedAt only moves forward.
    updateConversation(conv.id) { it.copy(updatedAt = maxOf(it.updatedAt, fresh.maxOf { m -> m.createdAt })) }
    storage.log("JxySync", "从$peer 收到「${conv.title}」${fresh.size} 条")
    return fresh.size
}

/** 记忆合并：对端的记忆包和本机的合在一起，落到本机，回合并结果。 */
internal fun Engine.syncMemories(bundle: MemoryBundle): CommandResult {
    // The merge sees both live memories and deletion records on each side; the result replaces
    // both in state and goes back to the peer.
    val merged = MemorySync.merge(MemoryBundle(state.memories, state.memoryDeleted), bundle)
    updateState { it.copy(memories = merged.items, memoryDeleted = merged.deleted) }
    return CommandResult(true, data = appJson.encodeToString(MemoryBundle.serializer(), merged))
}

/** 按话题挑记忆：固定的先给，其余按和 [query] 的字面重合排，总字数不超过 [chars]。 */
internal fun Engine.pickMemories(topic: String, query: String, chars: Int): Recorder.Recalled? {
    // A blank topic takes every memory; memories without a topic are offered for every topic.
    val items = state.memories.filter { topic.isBlank() || it.topic.isBlank() || it.topic == topic }
    if (items.isEmpty()) return null
    val q = query.lowercase()
    // 同样相关的，最近用过（或新写、新改）的在前，很久没用到的往后排
    val ranked = items.sortedByDescending { maxOf(state.memoryUse[it.id]?.last ?: 0L, it.updatedAt) }.map { m -> m to (if (m.pinned) 1_000_000 else 0) + m.text.lowercase().windowed(2).count { it in q } }
        .sortedWith(PairSecondDescendingComparator()).map { it.first }
    var left = chars
    // Stops at the first memory that does not fit, e.g. chars 100 with lengths 40, 50, 30 picks
    // the first two; later shorter ones are not tried.
    val picked = ranked.takeWhile { m -> (left - m.text.length).also { left = it } >= 0 }
    // Null when even the first ranked memory is too long.
    return if (picked.isEmpty()) null else Recorder.Recalled(picked.joinToString("\n") { "- ${it.text}" }, picked.map { it.id })
}

/** 记下这些记忆被取用过：记进使用统计，更新时间只留给改动。 */
internal fun Engine.markRecalled(ids: List<String>) = now().let { t ->
    updateState { s -> s.copy(memoryUse = s.memoryUse + ids.associateWith { com.ixratix.jixunying.model.MemoryUse(t, (s.memoryUse[it]?.count ?: 0) + 1) }) }
}

/** 检查员：把"提的要求 + 做出来的结果"交给 AutoJudge 判一次。 */
internal suspend fun Engine.autoVerdict(convId: String, request: String, action: String): String? {
    // Needs a code conversation; its own provider and model act as judge.
    val spec = state.conversation(convId)?.code ?: return null
    val p = state.provider(spec.providerId) ?: return null
    val r = withContext(UsageTag("code", convId)) { llm.chat(p, spec.modelId, listOf(userMsg(AutoJudge.prompt(request, action)))) { _, _ -> } }
    // An unparsable reply is returned as its trimmed raw text.
    return AutoJudge.parse(r.content)?.let { (pass, why) -> (if (pass) "允许：" else "不允许：") + why } ?: r.content.trim()
}

// ── 分段传文件 ──

private val uploadsOf = java.util.concurrent.ConcurrentHashMap<Engine, PartialUploads>()
/**
 * One PartialUploads per Engine, created on first use and fed the Engine's clock.
 */
private val Engine.uploads get() = uploadsOf.getOrPut(this) { PartialUploads(this::now) }
/**
 * Declared total per upload id, taken from the latest part; uploadDone needs it and removes it.
 */
private val uploadTotals = java.util.concurrent.ConcurrentHashMap<String, Long>()

/** 手机分段传来的一段。 */
internal fun Engine.uploadPart(c: UploadPart): CommandResult {
    // A finished upload answers every further part with its total, so repeated parts do nothing.
    uploads.doneFor(c.uploadId)?.let { return CommandResult(true, "${c.total}") }
    uploadTotals[c.uploadId] = c.total
    // write gives the amount received so far, or null for a part it rejects.
    val got = uploads.write(c.uploadId, c.total, c.offset, c.data) ?: return CommandResult(false, "这一段不对，从头再传")
    return CommandResult(true, "$got")
}

/** 各段都到了：收成附件。 */
internal suspend fun Engine.uploadDone(c: UploadDone): CommandResult {
    // Repeated completion returns the same attachment.
    uploads.doneFor(c.uploadId)?.let { return CommandResult(true, data = appJson.encodeToString(Attachment.serializer(), it)) }
    // A total of 0 is used when no part was seen.
    val bytes = uploads.take(c.uploadId, uploadTotals[c.uploadId] ?: 0L) ?: return CommandResult(false, "还没收齐，从头再传")
    val a = upload(bytes, c.name, c.mime) ?: return CommandResult(false, "「${c.name}」收不下")
    // Marked done before the total is dropped, so late parts hit the done check above.
    uploads.markDone(c.uploadId, a)
    uploadTotals.remove(c.uploadId)
    return CommandResult(true, data = appJson.encodeToString(Attachment.serializer(), a))
}

/** 分段取文件：附件原物，或电脑代下的更新包。 */
internal fun Engine.fileRead(c: FileRead): CommandResult {
    // Attachment files are tried first, then the host-fetch folder; File(c.id).name keeps only the
    // last segment of the id there.
    val f = File(root, "files/${c.id}").takeIf { it.isFile } ?: File(root, "hostfetch/${File(c.id).name}").takeIf { it.isFile }
        ?: return CommandResult(false, "没有这个文件")
    val len = f.length()
    // Reading at or past the end gives the length with empty data.
    if (c.offset >= len) return CommandResult(true, "$len", "")
    // The chunk is capped to what is left, e.g. length 1000, offset 800, size 512 gives 200 bytes.
    val buf = ByteArray(minOf(c.size.toLong(), len - c.offset).toInt())
    java.io.RandomAccessFile(f, "r").use { it.seek(c.offset); it.readFully(buf) }
    // message holds the total length so the phone knows when to stop; data holds the chunk in
    // Base64.
    return CommandResult(true, "$len", Base64.encode(buf))
}

/** 手机说这条消息好久没动静：没在跑就收尾（标成中断）并推回去。 */
internal fun Engine.checkMessage(c: CheckMessage): CommandResult {
    val m = snapshot(c.convId).firstOrNull { it.id == c.messageId } ?: return CommandResult(false, "消息已经不在了")
    // A message is live if a call for "conv/message" is registered or any job of its conversation
    // is still active.
    val live = liveCalls.containsKey("${c.convId}/${m.id}") || convJobs[c.convId].orEmpty().any { it.isActive }
    if ((m.status == MsgStatus.STREAMING || m.status == MsgStatus.PENDING) && !live)
        // An existing error text is kept; only an empty one gets the interrupted message.
        updateMessage(c.convId, m.id) { it.copy(status = MsgStatus.ERROR, error = it.error.ifBlank { "中断了（这条没说完），可以点重新生成" }) }
    else emit(Event.MessageUpsert(m))
    return CommandResult(true)
}

/** 替手机下更新包：下到 [dest]，核对 SHA-256，进度写进状态；回 data=文件名，手机再按名分段取。 */
internal suspend fun Engine.hostFetchNow(c: Command.HostFetchUpdate, sha: String, id: String, dest: File): CommandResult {
    // Declared sizes above 500 MiB are refused before anything is downloaded.
    if (c.size > 500L * 1024 * 1024) return CommandResult(false, "更新包太大了")
    // Progress is 0 while downloading and set back to -1 in finally, whatever happens.
    updateState { it.copy(hostFetchProgress = 0f) }
    return try {
        // The whole body is read into memory.
        val bytes = Http.client(state.settings.proxy).get(c.url).readRawBytes()
        // Lowercase hex digest, compared without regard to case; a blank expected value skips the
        // check.
        val got = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // On a mismatch nothing is written to dest.
        if (sha.isNotBlank() && !got.equals(sha, true)) CommandResult(false, "下来的文件校验值不对（$id）")
        else { dest.writeBytes(bytes); CommandResult(true, data = dest.name) }
    } finally {
        updateState { it.copy(hostFetchProgress = -1f) }
    }
}
