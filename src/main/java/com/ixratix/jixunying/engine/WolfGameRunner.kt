/*
 * Plays one werewolf game, then reviews it only when there is a winner and at least one non-human
 * seat, saving the review keyed by member id along with the game record. The finally block marks
 * the run over and clears its asks and thinking, even if the game or review throws.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.wolf.WolfGame

import kotlin.jvm.internal.Ref

/** 跑完一局狼人杀；有胜方且有非真人座位时再做复盘，最后无论如何收尾。 */
internal suspend fun Engine.runWolfGame(game: WolfGame, run: Ref.ObjectRef<Engine.WolfRun>) {
    // run 是尚未赋值的 lateinit 引用时按未初始化处理。
    fun currentRun(): Engine.WolfRun =
        run.element ?: throw UninitializedPropertyAccessException("lateinit property run has not been initialized")

    try {
        val rec = game.run()
        if (rec.winner.isNotBlank() && rec.seats.any { !it.human }) {
            currentRun().reviewing = true
            // Reviewing is pushed before game.review() so the flag is visible while the review
            // runs.
            pushWolf()
            val exps = game.review()
            // 按座位号把复盘结果对到成员 id 上，找不到座位或没有成员 id 的跳过。
            val mine = exps
                .mapNotNull { (no, exp) ->
                    rec.seats.firstOrNull { it.no == no }
                        ?.memberId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { it to exp }
                }
                .toMap()
            saveWolfExp(mine)
            wolfStore.save(game.record)
        }
    } finally {
        // If run.element is still null, currentRun throws here and the remaining cleanup is
        // skipped.
        currentRun().over = true
        currentRun().reviewing = false
        currentRun().asks.clear()
        currentRun().thinking.clear()
        pushWolf()
    }
}
