package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.MemoryItem
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/** 记忆的记录与召回。 */
object Recorder {
    /** 召回的一段记忆：拼好的文字，和用到的记忆 id（用过要记一笔）。 */
    class Recalled(val text: String, val ids: List<String>)

    /** 请记录员从新对话里挑值得记的：一条一行，「- 」开头。 */
    fun prompt(known: List<String>, dialog: String): String =
        "你是记录员。从下面这段新对话里挑出值得长期记住的、关于用户的事（身份、处境、偏好、要求），一条一句，每行以「- 」开头；" +
            "已经记下的不要重复，没有就回「无」。\n\n" +
            (if (known.isNotEmpty()) "【已经记下的】\n" + known.joinToString("\n") { "- $it" } + "\n\n" else "") + "【新对话】\n$dialog"

    /** 记录员的回答里每行「- 」后面的一句是一条记忆。 */
    fun parse(reply: String): List<String> =
        reply.lines().map { it.trim() }.filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }.filter { it.isNotEmpty() }
}

/** 记录员用的模型：记忆设置里选了就用它，没选用对话里第一位成员的。 */
internal fun Engine.recorderModel(conv: Conversation): Pair<ProviderConfig, String> {
    val mem = state.settings.memory
    if (mem.recorderProviderId.isNotBlank())
        return (state.provider(mem.recorderProviderId) ?: throw IllegalStateException("记录员选的模型服务不在了")) to mem.recorderModelId
    val m = conv.memberIds.firstNotNullOfOrNull { state.member(it) } ?: throw IllegalStateException("对话里没有成员，记录员没有模型可用")
    return (state.provider(m.providerId) ?: throw IllegalStateException("「${m.name}」还没接模型服务")) to m.modelId
}

/** 请记录员答一次；出了问题记进状态（界面上出一张卡），好了就清掉。 */
internal suspend fun Engine.askRecorder(conv: Conversation, cat: String, prompt: String): String {
    var p: ProviderConfig? = null
    return try {
        val (rp, model) = recorderModel(conv).also { p = it.first }
        val r = withContext(UsageTag(cat, conv.id)) { llm.chat(rp, model, listOf(userMsg(prompt))) { _, _ -> } }
        if (state.recorderProblem.isNotEmpty()) updateState { it.copy(recorderProblem = "") }
        r.content
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        storage.log("JxyMemory", "记录员出错：$e")
        updateState { it.copy(recorderProblem = "记录员没能干活：" + (if (e is IllegalStateException) e.message.orEmpty() else friendlyError(e, p))) }
        throw e
    }
}

/**
 * 一轮聊完，记录员读对话里还没读过的消息（[Conversation.summarized] 之后），
 * 挑出的记忆走记忆页"加一条"的同一条路（SyncMemories）记下，话题跟着对话的 memoryTopic。
 */
internal suspend fun Engine.extractMemories(convId: String) {
    val mem = state.settings.memory
    val conv = state.conversation(convId) ?: return
    if (!mem.enabled || !mem.autoExtract) return
    val all = snapshot(convId)
    val fresh = all.drop(conv.summarized).filter { it.role != Role.SYSTEM && it.content.isNotBlank() }
    val lastUser = fresh.lastOrNull { it.role == Role.USER } ?: return
    val dialog = fresh.joinToString("\n") { m ->
        (if (m.role == Role.USER) "用户" else state.member(m.senderId)?.name ?: "AI") + "：" + m.content.take(2000)
    }
    val found = Recorder.parse(askRecorder(conv, "memory", Recorder.prompt(state.memories.map { it.text }, dialog)))
    updateConversation(convId) { it.copy(summarized = all.size) }
    val known = state.memories.map { it.text }.toSet()
    val items = found.distinct().filter { it !in known }.map {
        MemoryItem(newId(), it, source = "记录员", createdAt = now(), updatedAt = now(), topic = conv.memoryTopic, convId = convId, messageId = lastUser.id)
    }
    if (items.isNotEmpty()) handle(Command.SyncMemories(MemoryBundle(items)))
}
