/*
 * Supplies each seat's reply to a system and user prompt.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfSeat

/**
 * 狼人杀的"脑子"：给一个座位一段 system 和 user 提示，返回它的回答。
 *
 * [act] 额外带上这一步是什么动作。默认直接交给 [ask]。
 */
interface WolfBrain {
    suspend fun ask(seat: WolfSeat, system: String, user: String): String

    /**
     * By default the step is ignored.
     */
    suspend fun act(seat: WolfSeat, system: String, user: String, step: WolfAsk): String =
        ask(seat, system, user)
}
