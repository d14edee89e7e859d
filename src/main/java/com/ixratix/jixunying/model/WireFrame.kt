/*
 * Serializable sealed set of wire-protocol frame types; Req, Res and Part each carry a Long reqId,
 * which lets replies and streamed output be matched to a request.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 一帧线协议。 */
@Serializable
sealed interface WireFrame {

    /** 握手帧：设备名、是否需要状态、能力列表。 */
    @Serializable
    data class Hello(
        val deviceName: String,
        val wantState: Boolean = true,
        val caps: List<String> = emptyList(),
    ) : WireFrame

    /** 设备已被撤销授权。 */
    @Serializable
    data object Revoked : WireFrame

    /**
     * Wraps one Event and, unlike Req, Res and Part, carries no reqId.
     */
    @Serializable
    data class Evt(val event: Event) : WireFrame

    /**
     * Sends a Command tagged with a reqId.
     */
    @Serializable
    data class Req(val reqId: Long, val command: Command) : WireFrame

    /**
     * Returns a CommandResult under the reqId it answers.
     */
    @Serializable
    data class Res(val reqId: Long, val result: CommandResult) : WireFrame

    /** 针对某个请求的一段分片输出（正文 content 与思考 reasoning）。 */
    @Serializable
    data class Part(
        val reqId: Long,
        val content: String = "",
        /** 思考内容；没有时为空串。 */
        val reasoning: String = "",
    ) : WireFrame
}
