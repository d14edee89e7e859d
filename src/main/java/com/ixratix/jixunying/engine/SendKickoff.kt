/*
 * Reads conv.element only when invoked, so it uses whatever conversation the reference holds by
 * then.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Conversation
import kotlin.jvm.internal.Ref

internal suspend fun Engine.sendKickoff(conv: Ref.ObjectRef<Conversation>) {
    afterTurn(conv.element.id)
}
