package com.ixratix.jixunying.engine

import kotlin.jvm.internal.FunctionReferenceImpl

class EngineNowReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    Engine::class.java,
    "now",
    "now()J",
    0
), () -> Any? {
    /**
     * The receiver must be an Engine, or the cast throws.
     */
    override fun invoke(): Long = (receiver as Engine).now()
}
