package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** 界面看到的那份数据：整份状态 + 各对话已取来的消息，跟着引擎推来的事件走。 */
class Store {
    val state = MutableStateFlow(AppState())
    /** convId → 这个对话的消息；没取过的对话不在里面。 */
    val messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val notices = MutableSharedFlow<Event.Notice>(extraBufferCapacity = 64)
    /** 收到过整份状态（本机加载完 / 电脑推来了）。 */
    internal val ready = MutableStateFlow(false)
    /** 一条 AI 回答刚答完。 */
    internal val answered = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    fun hasMessages(convId: String): Boolean = convId in messages.value

    internal fun setState(s: AppState) { state.value = s; ready.value = true }

    internal fun setMessages(convId: String, list: List<Message>) = messages.update { it + (convId to list) }

    fun apply(e: Event) {
        when (e) {
            is Event.State -> setState(e.state)
            is Event.Messages -> setMessages(e.convId, e.messages)
            is Event.MessageRemoved -> messages.update { m ->
                m[e.convId]?.let { l -> m + (e.convId to l.filter { it.id != e.messageId }) } ?: m
            }
            is Event.MessageUpsert -> {
                val msg = e.message
                var was: Message? = null
                messages.update { m ->
                    val l = m[msg.conversationId].orEmpty()
                    was = l.firstOrNull { it.id == msg.id }
                    m + (msg.conversationId to if (was == null) l + msg else l.map { if (it.id == msg.id) msg else it })
                }
                if (msg.role != Role.USER && msg.status == MsgStatus.DONE && was?.status != MsgStatus.DONE) answered.tryEmit(Unit)
            }
            is Event.Notice -> notices.tryEmit(e)
            else -> Unit
        }
    }
}
