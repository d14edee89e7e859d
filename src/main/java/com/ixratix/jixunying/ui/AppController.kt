/*
 * Owns the UI's navigation, dialog and guide state as Compose state and sends data changes to one
 * backend as Command calls. Screens read and write the public vars directly. Actions such as run,
 * updateSettings and openConversation launch on the controller's own scope and report failures
 * through toast. toast only queues text; collectSnack must be running for it to be shown.
 * remoteMode is true whenever the backend is not the hub's local one, and changes meant for this
 * device only go through hub.local. dispose stops speech and cancels the scope, so the controller
 * cannot be used again afterwards.
 */
package com.ixratix.jixunying.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 全局控制器：界面状态（当前页、侧栏、设置页、选中会话、弹窗、引导）和常用动作。
 * 所有改数据的事都经 [backend] 发 Command；一个后端一个控制器，换后端时 [dispose]。
 */
class AppController(
    val hub: Hub,
    val backend: Backend,
    appScope: CoroutineScope,
    val snackbar: SnackbarHostState,
    val platform: Platform,
) {
    /** 本控制器的协程，dispose 时一并取消。 */
    val scope = CoroutineScope(appScope.coroutineContext + SupervisorJob(appScope.coroutineContext[Job]))

    /**
     * A null page means no main page is open. openPage clears settingsTab, openSettings clears
     * page, and openConversation clears both, so only one of them is visible at a time.
     */
    var page by mutableStateOf<MainPage?>(null)
    var sidebarTab by mutableStateOf(SidebarTab.CHAT)
    var settingsTab by mutableStateOf<SettingsTab?>(null)
    /** 设置停在总览（目次）上。 */
    var settingsHome by mutableStateOf(false)
    var currentConvId by mutableStateOf<String?>(null)
    var focusMessageId by mutableStateOf<String?>(null)
    /** 启动路由 # 之后的弹窗意图（自动化截图/调试用）。 */
    var debugDialog by mutableStateOf<String?>(null)
    var pageTips by mutableStateOf(false)
    var showNewChat by mutableStateOf(false)
    var showNewCode by mutableStateOf(false)
    var sidebarCollapsed by mutableStateOf(false)
    var findOpen by mutableStateOf(false)
    /** 每加一次，侧栏搜索框就取一次焦点。 */
    var searchTick by mutableIntStateOf(0)
    var incoming by mutableStateOf<Incoming?>(null)
    var stagedAttachments by mutableStateOf<List<Attachment>>(emptyList())
    /** 给某个会话输入框的收件箱（会话 id → 文件），输入框取走后清空。 */
    val composerInbox = mutableStateOf<Pair<String, Incoming>?>(null)
    var wolfView by mutableStateOf("")
    var wolfShowLast by mutableStateOf(false)

    // 引导
    var guide by mutableStateOf<String?>(null)
    var guideStart by mutableIntStateOf(0)
    var guideDrawer by mutableStateOf(false)
    var guideDialog by mutableStateOf<String?>(null)
    var guideAnswerId by mutableStateOf<String?>(null)
    var guideAskId by mutableStateOf<String?>(null)
    var guideDone by mutableStateOf(false)
    var limitQuestion by mutableStateOf<String?>(null)
    var limitAnswer by mutableStateOf("")
    var askAuto by mutableStateOf(false)

    val sidebarParts = SidebarParts()
    val conversationActions = ConversationActions()
    val speech = SpeechPlayer(this)
    val codeNotice = CodeNotifier(this)

    /** 正在遥控电脑（后端不是本机那个）。 */
    val remoteMode: Boolean get() = backend !== hub.local

    /**
     * The buffer is unlimited, so toast's trySend never drops text for lack of room; queued
     * messages wait until collectSnack reads them.
     */
    private val snacks = Channel<String>(Channel.UNLIMITED)

    /**
     * Code notices are collected for the controller's whole life, not only while some screen is
     * shown.
     */
    init {
        scope.launch { collectCodeNotices(backend, this@AppController) }
    }

    fun toast(msg: String) { snacks.trySend(msg) }

    /** 轻提示的唯一出口：toast、后端 notices、调试弹窗都从这里显示。 */
    suspend fun collectSnack(host: SnackbarHostState) = coroutineScope {
        launch { watchNotices(backend, host) }
        launch { debugDialogToast(this@AppController, host) }
        // showSnackbar suspends until the current snack is gone, so queued toasts appear one after
        // another. The loop only ends when the surrounding coroutine is cancelled.
        for (m in snacks) host.showSnackbar(m)
    }

    fun debug(flag: String): Boolean = debugDialog == flag

    fun openConversation(id: String) {
        settingsTab = null; page = null; currentConvId = id
        scope.launch { backend.call(Command.LoadMessages(id)) }
    }

    fun openCodeConversation(id: String) { sidebarTab = SidebarTab.CODE; openConversation(id) }

    fun openSettings(tab: SettingsTab? = null) {
        page = null
        // An explicit tab wins; otherwise the last open tab is kept, and PROVIDERS is used on the
        // first open. Only a call without a tab lands on the overview.
        settingsTab = tab ?: settingsTab ?: SettingsTab.PROVIDERS
        settingsHome = tab == null
    }

    fun openPage(p: MainPage) { settingsTab = null; page = p }

    fun setComposerInbox(v: Pair<String, Incoming>?) { composerInbox.value = v }

    /** Escape：关掉最上面那层；什么都没关返回 false。 */
    fun tryClose(): Boolean {
        // Layers are checked from the top down, and one call closes only one layer: with the
        // new-chat dialog and settings both open, the first Escape closes the dialog.
        when {
            incoming != null -> incoming = null
            showNewChat -> showNewChat = false
            showNewCode -> showNewCode = false
            findOpen -> findOpen = false
            settingsTab != null -> settingsTab = null
            page != null -> page = null
            else -> return false
        }
        return true
    }

    /** 后端就绪后接手启动路由：载入路由指向的会话，按 # 片段开引导。 */
    suspend fun applyRouteId(s: String, platform: Platform) {
        // Only conversation and code routes reload messages, and only when a conversation is
        // already selected.
        if (s.startsWith("conv:") || s.startsWith("code:")) currentConvId?.let { backend.call(Command.LoadMessages(it)) }
        startGuide(s, this, platform, backend)
    }

    /** 按路由里的弹窗 id 打开控制器管的那几个弹窗；其余 id 由各页读 debugDialog 自己开。 */
    fun setRouteDialog(id: String) {
        // "find" opens only when a conversation is selected. Any other id is left for the pages
        // that read debugDialog.
        when (id) {
            "newchat" -> showNewChat = true
            "newcode" -> { sidebarTab = SidebarTab.CODE; showNewCode = true }
            "find" -> findOpen = currentConvId != null
        }
    }

    /** 发一条命令；失败提示原因，成功有话也提示，最后调 onDone。 */
    fun run(cmd: Command, onDone: () -> Unit = {}) {
        scope.launch {
            // onDone sits in finally, so it runs even when the call throws or the scope is
            // cancelled. A failed result with a blank message gets a fallback text.
            try {
                val r = backend.call(cmd)
                if (!r.ok) toast(r.message.ifBlank { "没做成，再试一次" }) else if (r.message.isNotBlank()) toast(r.message)
            } finally { onDone() }
        }
    }

    fun updateSettings(f: (Settings) -> Settings) = updateSettingsThen(f) {}

    fun updateSettingsThen(f: (Settings) -> Settings, then: () -> Unit) = save(backend, f, then)

    /** 只改这台设备的设置（遥控电脑时也不动电脑的）。 */
    fun updateLocalSettings(f: (Settings) -> Settings) = save(hub.local, f) {}

    /**
     * The transform is applied to b's settings as they stand when the coroutine runs, not when the
     * caller asked, so callers pass a function of the old value. then runs only when the save
     * succeeds.
     */
    private fun save(b: Backend, f: (Settings) -> Settings, then: () -> Unit) {
        scope.launch {
            val r = b.call(Command.SaveSettings(f(b.store.state.value.settings)))
            if (r.ok) then() else toast(r.message.ifBlank { "设置没存上" })
        }
    }

    /** 设置页「试听」：本机引擎读一句并放出来。 */
    suspend fun testSpeech(platform: Platform): Pair<Boolean, String>? {
        val testing = mutableStateOf(true)
        val result = mutableStateOf<Pair<Boolean, String>?>(null)
        speechPageTryOut(this, platform, testing, result)
        return result.value
    }

    fun dispose() {
        speech.stop()
        // Cancelling ends every coroutine launched here, including the code-notice collector. The
        // app scope keeps running because this scope's Job is only its child.
        scope.cancel()
    }

    /** 侧栏各部件的开合状态（引导会替用户点开）。 */
    class SidebarParts { var hdrMenuBill by mutableStateOf(false) }

    /** 会话里待用户确认的智能体计划（会话 id → 待确认）。 */
    class ConversationActions {
        /**
         * An entry means a plan awaits confirmation in that conversation; confirming just removes
         * the entry.
         */
        val planPending = mutableStateMapOf<String, Boolean>()
        fun confirmAgentPlan(convId: String) { planPending.remove(convId) }
    }
}
