/*
 * Runs one seat's wolf step: human seats wait on engine.wolfWait, and other seats call
 * engine.wolfCall in a loop that repeats after each error the user does not skip. During a call
 * the seat is in run.thinking, and the engine is pushed on entry and on exit.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.wolf.WolfBrain
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfSeat
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class WolfBrainImpl(
    private val engine: Engine,
    private val runRef: Ref.ObjectRef<Engine.WolfRun?>,
) : WolfBrain {

    private val run: Engine.WolfRun
        get() = runRef.element ?: throw UninitializedPropertyAccessException("lateinit property run has not been initialized")

    override suspend fun ask(seat: WolfSeat, system: String, user: String): String =
        engine.wolfCall(seat, system, user)

    override suspend fun act(seat: WolfSeat, system: String, user: String, step: WolfAsk): String {
        if (seat.human) return engine.wolfWait(run, step)
        if (run.skipOnce.remove(seat.no)) return ""
        val streaming = step.kind in setOf("speech", "lastWords", "review")
        var lastPush = 0L
        while (true) {
            run.thinking.add(seat.no); engine.pushWolf()
            try {
                return engine.wolfCall(seat, system, user) { partial ->
                    if (streaming) {
                        val now = System.currentTimeMillis()
                        // Throttles typing events: lastPush starts at zero, so the first partial
                        // emits, and one arriving 100 ms later is dropped.
                        if (now - lastPush >= 250) {
                            lastPush = now
                            // Review steps show nothing; other steps show the trimmed text between
                            // the speech tags, which stays empty until the opening tag arrives.
                            val show = if (step.kind == "review") "" else partial.substringAfter("<发言>", "").substringBefore("</发言>").trim()
                            if (show.isNotEmpty()) engine.emit(Event.WolfTyping(seat.no, show))
                        }
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                val r = engine.wolfWait(run, WolfAsk(seat = seat.no, kind = "error", what = "${seat.no}号 ${seat.name} 出错了", text = (e.message ?: e.toString()).take(300)))
                if (r == "skip") {
                    // This also makes the seat's next act return empty, through the check at the
                    // top.
                    run.skipOnce.add(seat.no)
                    return ""
                }
                // 其余决定（含重试）进下一轮重跑
            } finally {
                // Runs on success, error and cancellation, clearing the thinking mark and the
                // typing text.
                run.thinking.remove(seat.no); if (streaming) engine.emit(Event.WolfTyping(seat.no, "")); engine.pushWolf()
            }
        }
    }
}
