/*
 * Central engine that holds the app state in a StateFlow and writes it to disk on every
 * updateState. It also keeps a lazily loaded, synchronized in-memory message list for each
 * conversation, which is saved whole on each change. Changes reach subscribers through a buffered
 * SharedFlow of events. handle runs commands and turns any non-cancellation failure into a failed
 * CommandResult with a readable message. launchFor records each conversation's background jobs so
 * that stop can cancel them, cancel its live model calls and mark unfinished messages as stopped.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Usage
import com.ixratix.jixunying.model.WolfAsk
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

const val PAINTER_ID = "tool:image"
const val CHAIR_ID = "tool:chair"
const val CODE_ID = "tool:code"
const val VIDEO_ID = "tool:video"

const val MAX_PHOTO_TRIES = 6
const val MAX_TOOL_USES = 40

const val SLIM_HISTORY = 6
const val SLIM_TOOL_TOKENS = 2000

val SLIM_TOOLS: Set<String> = setOf(
    "list_folder", "find_files", "search_in_files", "read_document", "write_file",
    "edit_file", "delete_file", "run_command", "read_output", "stop_process"
)

// 没有能画图的服务商时给用户的提示。
const val NO_IMAGE_MODEL = "还没有能画图的服务商。到 设置 → 模型服务 添加任意一家能画图的平台并填 Key：千问AI平台或阿里百炼（千问图像，画里的中文字写得准）、火山方舟（豆包 Seedream）、MiniMax（image-01）、智谱开放平台（cogview-3-flash 免费，但写不好字）等都行。加好以后在聊天里说「画一张……」就会自动用它，不用别的设置。"

/**
 * 引擎：整份状态、落盘、指令处理（[handle]）、对话轮次和各功能的家当。
 * 状态和消息以 JSON 文件存在 [root] 下（安卓上是 Context.filesDir/engine），重启后原样读回。
 */
class Engine(val root: File = File(AndroidEnv.context!!.filesDir, "engine")) {
    /**
     * A SupervisorJob keeps one failing background job from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The root directory is created before Storage is built on it.
     */
    val storage = Storage(root.apply { mkdirs() })

    /**
     * If no saved state loads, the engine starts from a default AppState.
     */
    private val stateFlow = MutableStateFlow(storage.loadState() ?: AppState())
    /** 给界面订阅的状态流。 */
    val states: StateFlow<AppState> = stateFlow
    val state: AppState get() = stateFlow.value

    /**
     * The large extra buffer lets tryEmit succeed without suspending. If a slow subscriber lets it
     * fill up, tryEmit returns false and that event is lost. With no subscribers, events are
     * simply discarded, since there is no replay.
     */
    private val eventFlow = MutableSharedFlow<Event>(extraBufferCapacity = 4096)
    /** 给界面 / 手机推的事件（消息增改、提示、狼人杀打字…）。 */
    val events: SharedFlow<Event> = eventFlow

    fun emit(e: Event) { eventFlow.tryEmit(e) }

    /** 改状态并落盘。 */
    fun updateState(transform: (AppState) -> AppState) {
        // update may retry the transform under contention, so transform should have no side
        // effects.
        stateFlow.update(transform)
        storage.saveState(stateFlow.value)
    }

    fun now(): Long = System.currentTimeMillis()
    /**
     * Keeps the first 16 hex digits of a random UUID, which is 64 bits.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    // ── 家当 ──
    val llm = LlmClient(this)
    val costs = CostLedger(this)
    val balances = Balances(this)
    val docs = Docs(this)
    val search = WebSearch(this)
    val code = CodeAgent(EngineCodeHost(this), this)
    val wolfRoom = WolfRoom(this)
    val wolfStore = com.ixratix.jixunying.engine.wolf.WolfStore(File(root, "wolf"))
    /**
     * Passing proxyFor as a function reference means each request sees the proxy setting current
     * at call time.
     */
    val speech = Speech(::proxyFor)
    val embeddings = Embeddings(::proxyFor)
    val videos = VideoGen(::proxyFor)
    /**
     * The proxy is read lazily through the lambda, but api and mirrorApi are computed once from
     * the settings at construction.
     */
    val updater = Updater(File(root, "update"), { state.settings.proxy }, isPhone = true,
        api = Updates.api(state.settings), mirrorApi = Updates.mirror(state.settings))
    val updates = Updates(this)
    val account = Account(this)
    val chatgptAuth = ChatGptAuth(this)
    val weixin = WeixinBridge(this)

    /** 电脑本机模型的转发（手机连着电脑时由 HostModels 装上）。 */
    var hostChat: (suspend (ProviderConfig, String, String, (String, String) -> Unit) -> ChatResult)? = null
    /** 电脑内置浏览器（读平台链接、听音视频）。 */
    var hostBrowser: HostBrowser? = null
    var chatgptPending: ChatGptAuth.Pending? = null

    /** 正在进行的模型调用："对话/消息" → 调用。 */
    val liveCalls = ConcurrentHashMap<String, Deferred<ChatResult>>()
    /** 每个对话正在跑的任务（发消息、重答…），停止时一并取消。 */
    internal val convJobs = ConcurrentHashMap<String, MutableSet<Job>>()
    private val convMessages = ConcurrentHashMap<String, MutableList<Message>>()

    /**
     * This runs after the property initializers above, so costs and speech already exist here.
     */
    init {
        // 按意思搜的向量和语音也记进账本
        embeddings.onBilled = { p, m, tokens -> costs.bill(p, m, "embed", input = tokens) }
        // A booked media price is looked up only when the unit kind is "char"; otherwise booked is
        // null.
        speech.onBilled = { p, m, units, how -> costs.bill(p, m, "speech", units = units,
            booked = if (how == "char") com.ixratix.jixunying.model.MediaPick.speechCost(state, p.id, m, units.toInt()) else null) }
        // 启动时把等额度恢复的 Code 对话接着排上
        code.resumeAll()
    }

    /** 这个服务商该走的代理：本机地址直连，其余用设置里的代理。 */
    fun proxyFor(p: ProviderConfig): String = if (HostChatCodec.isLoopback(p.baseUrl)) "" else state.settings.proxy

    // ── 消息 ──
    /** 一个对话的消息表（共享、可改；改时锁住它）。 */
    fun messages(convId: String): MutableList<Message> =
        convMessages.getOrPut(convId) { java.util.Collections.synchronizedList(storage.loadMessages(convId).toMutableList()) }

    /**
     * The copy is taken under the list's lock so callers can iterate it while other threads keep
     * writing.
     */
    fun snapshot(convId: String): List<Message> = messages(convId).let { synchronized(it) { it.toList() } }

    fun save(convId: String) = storage.saveMessages(convId, snapshot(convId))

    /**
     * Upsert: any message with the same id is removed first, so a replaced message moves to the
     * end of the list.
     */
    fun addMessage(m: Message) {
        val list = messages(m.conversationId)
        synchronized(list) { list.removeAll { it.id == m.id }; list.add(m) }
        save(m.conversationId)
        emit(Event.MessageUpsert(m))
    }

    /** 把一条消息拿出来改完写回；[persist] 为假时只推给界面不落盘（流式中途）。 */
    fun updateMessage(convId: String, id: String, persist: Boolean = true, transform: (Message) -> Message): Message {
        val list = messages(convId)
        val out = synchronized(list) {
            val i = list.indexOfFirst { it.id == id }
            // The exception escapes to the caller; appendDelta and stop wrap their calls to
            // tolerate it.
            if (i < 0) throw NoSuchElementException("消息已经不在了")
            transform(list[i]).also { list[i] = it }
        }
        // The event is emitted even when persist is false, so the UI sees streaming text before it
        // is saved.
        if (persist) save(convId)
        emit(Event.MessageUpsert(out))
        return out
    }

    /** 流式增量追加到一条 AI 消息。 */
    fun appendDelta(convId: String, id: String, content: String, reasoning: String) {
        if (content.isEmpty() && reasoning.isEmpty()) return
        // A message deleted mid-stream makes updateMessage throw, and the delta is silently
        // dropped.
        runCatching {
            updateMessage(convId, id, false) {
                it.copy(content = it.content + content, reasoning = it.reasoning + reasoning, status = MsgStatus.STREAMING)
            }
        }
    }

    // ── 指令 ──
    suspend fun handle(c: Command): CommandResult = try {
        dispatch(c)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        storage.log("JxyEngine", "${c::class.simpleName} 出错：$e")
        CommandResult(false, friendlyError(e))
    }

    suspend fun call(c: Command): CommandResult = handle(c)

    // ── 任务 ──
    /** 给一个对话起一根可停的后台任务。 */
    fun launchFor(convId: String, block: suspend () -> Unit): Job {
        // If the job finishes before invokeOnCompletion is registered, the handler runs
        // immediately, so the set never keeps a finished job.
        val job = scope.launch { block() }
        val set = convJobs.getOrPut(convId) { ConcurrentHashMap.newKeySet() }
        set += job
        job.invokeOnCompletion { set -= job }
        return job
    }

    /** 停下这个对话里正在跑的一切，没说完的消息标成已停。 */
    fun stop(convId: String) {
        // Iterates over a copy, because completion handlers remove jobs from the live set.
        convJobs[convId]?.toList()?.forEach { it.cancel() }
        // Live-call keys have the form "convId/messageId", so the prefix match picks out only this
        // conversation's calls.
        liveCalls.keys.filter { it.startsWith("$convId/") }.forEach { liveCalls.remove(it)?.cancel() }
        val list = messages(convId)
        val running = synchronized(list) { list.filter { it.status == MsgStatus.STREAMING || it.status == MsgStatus.PENDING }.map { it.id } }
        // Each update is guarded because a message can be removed between the snapshot and the
        // update.
        running.forEach { id -> runCatching { updateMessage(convId, id) { it.copy(status = MsgStatus.STOPPED) } } }
    }

    /** 把异常说成人话；[p] 是出事的服务商（可为空）。 */
    fun friendlyError(e: Throwable, p: ProviderConfig? = null): String {
        val who = p?.let { "「${it.name}」" } ?: "服务商"
        return when (e) {
            is ApiException -> ResponsesApi.friendly(e.body) ?: when (e.status) {
                401, 403 -> "$who 拒绝了：Key 不对或没有权限（${e.status}）"
                404 -> "$who 找不到这个地址或模型（404），检查地址和模型名"
                429 -> "$who 说请求太多或额度用完了（429），稍后再试"
                in 500..599 -> "$who 那边出错了（${e.status}），稍后再试"
                else -> "$who 返回错误 ${e.status}：${e.body.take(300)}"
            }
            is java.net.UnknownHostException -> "连不上 $who：找不到地址 ${e.message}，检查网络或代理"
            is java.net.ConnectException -> "连不上 $who：${e.message}，检查网络、地址或代理"
            is java.net.SocketTimeoutException, is io.ktor.client.plugins.HttpRequestTimeoutException -> "$who 太久没回应，超时了"
            else -> e.message?.takeIf { it.isNotBlank() } ?: e.toString()
        }
    }

    /** 记一笔模型用量：按 [tag] 分类（没有就算聊天）。 */
    fun billChat(p: ProviderConfig, model: String, usage: Usage, tag: UsageTag?) {
        // Calls that report zero tokens both ways are not recorded.
        if (usage.prompt == 0 && usage.completion == 0) return
        runCatching { costs.record(p, model, usage, tag?.cat ?: "chat", tag?.convId.orEmpty()) }
    }

    /** ChatGPT 订阅的访问令牌；[refresh] 为真时先刷新。 */
    suspend fun chatgptToken(refresh: Boolean): String = chatgptAuth.token(refresh)

    fun logLine(tag: String, text: String) = storage.log(tag, text)

    /** 手机发起的轮次：协程上下文里带上它。 */
    class PhoneTurn : AbstractCoroutineContextElement(Key) {
        // Used as the context key, so coroutineContext[PhoneTurn] is non-null only inside a turn
        // started from the phone.
        companion object Key : CoroutineContext.Key<PhoneTurn>
    }

    /** 画好的一张图：字节、用的模型和账单。 */
    class Painted(val bytes: ByteArray, val mime: String, val model: String, val cost: Double = 0.0)

    /** 一局进行中的狼人杀：等人回答的问题、正在想的座位、暂停与单步。 */
    class WolfRun(var game: com.ixratix.jixunying.engine.wolf.WolfGame? = null) {
        /**
         * Each pending question is paired with a deferred that completes with the answer.
         */
        val asks = mutableListOf<Pair<WolfAsk, CompletableDeferred<String>>>()
        val thinking: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        val skipOnce: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        val paused = MutableStateFlow(false)
        val stepMode = MutableStateFlow(false)
        /**
         * The flags are volatile so the game loop and the UI threads see each other's writes.
         */
        @Volatile var over = false
        @Volatile var reviewing = false
        var job: Job? = null
    }

    companion object {
        /** 找文件时不进的目录。 */
        val SKIP_DIRS = setOf(".git", "node_modules", "build", "dist", "target", ".gradle", ".idea", "__pycache__", ".venv", "venv")
    }
}
