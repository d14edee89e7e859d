/*
 * Gates each wolf step: it suspends until run.paused is false, and in step mode it then also waits
 * on engine.wolfWait for a "next" answer labelled with the step.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.wolf.WolfGate
import com.ixratix.jixunying.model.WolfAsk
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

class WolfGateImpl(
    private val runRef: Ref.ObjectRef<Engine.WolfRun?>,
    private val engine: Engine
) : WolfGate {

    private val run: Engine.WolfRun
        get() = runRef.element ?: throw UninitializedPropertyAccessException("lateinit property run has not been initialized")

    override suspend fun before(label: String) {
        // Wait until not paused
        run.paused.first { !it }

        // If in step mode, wait for "next" confirmation
        if (run.stepMode.value) {
            // Any reply lets the step continue, since the returned text is ignored.
            engine.wolfWait(
                run,
                WolfAsk(kind = "next", what = label, text = "下一步：$label")
            )
        }
    }
}
