package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 引擎推给界面（以及经 WireFrame 推给手机）的事件。 */
@Serializable
sealed interface Event {
    /** 整份状态（连上时和状态变了时推）。 */
    @Serializable
    data class State(val state: AppState) : Event

    /** 新增或改了一条消息。 */
    @Serializable
    data class MessageUpsert(val message: Message) : Event

    /** 一个对话的全部消息。 */
    @Serializable
    data class Messages(val convId: String, val messages: List<Message>) : Event

    /** 删掉了一条消息。 */
    @Serializable
    data class MessageRemoved(val convId: String, val messageId: String) : Event

    /** 弹一句提示；error 为真时按出错显示。 */
    @Serializable
    data class Notice(val text: String, val error: Boolean = false) : Event

    /** 狼人杀里某个座位正在说的话（空串表示说完了）。 */
    @Serializable
    data class WolfTyping(val seat: Int, val text: String) : Event
}
