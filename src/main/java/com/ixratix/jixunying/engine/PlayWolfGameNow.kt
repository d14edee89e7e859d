package com.ixratix.jixunying.engine

/**
 * Exposes the engine's now() as a clock that is read again on every call.
 */
internal class PlayWolfGameNow(private val receiver: Engine) : Function0<Long> {
    override fun invoke(): Long {
        return receiver.now()
    }
}
