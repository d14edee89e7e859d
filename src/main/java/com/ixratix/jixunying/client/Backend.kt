package com.ixratix.jixunying.client

import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.upload
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 界面说话的对象：本机引擎（[LocalBackend]）或连着的电脑（[RemoteBackend]）。 */
interface Backend {
    val store: Store
    val isConnectedFlow: Flow<Boolean>
    /** 本机加载完 / 电脑的状态拉来了。 */
    val ready: StateFlow<Boolean> get() = store.ready
    /** 一条 AI 回答刚答完。 */
    val guideAnswered: Flow<Unit> get() = store.answered
    /** 正在取的文件：附件 id → 进度 0~1。 */
    val downloads: StateFlow<Map<String, Float>>

    suspend fun call(c: Command): CommandResult
    /** 重连后把已取过的对话重新取一遍。 */
    suspend fun remoteResync()
    suspend fun upload(name: String, mime: String, bytes: ByteArray): Attachment?
    /** 附件原物；取不到为 null。 */
    suspend fun fileBytes(id: String): ByteArray?
}

/** 本机：指令直接交给引擎，store 跟着引擎的状态和事件走。 */
class LocalBackend(val engine: Engine, scope: CoroutineScope) : Backend {
    override val store = Store()
    override val isConnectedFlow: Flow<Boolean> = MutableStateFlow(true)
    /** 本机文件就在手边，不用取。 */
    override val downloads: StateFlow<Map<String, Float>> = MutableStateFlow(emptyMap())

    init {
        // UNDISPATCHED subscribes at once, so no event emitted after construction is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { engine.events.collect { store.apply(it) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { engine.states.collect { store.setState(it) } }
    }

    override suspend fun call(c: Command): CommandResult {
        val r = engine.handle(c)
        // The caller reads the store right after the call, so the store must already hold the outcome.
        store.setState(engine.state)
        if (c is Command.LoadMessages) store.setMessages(c.convId, engine.messages(c.convId).toList())
        return r
    }

    override suspend fun remoteResync() = Unit

    override suspend fun upload(name: String, mime: String, bytes: ByteArray): Attachment? = engine.upload(bytes, name, mime)

    override suspend fun fileBytes(id: String): ByteArray? = runCatching { engine.storage.fileBytes(id) }.getOrNull()
}
