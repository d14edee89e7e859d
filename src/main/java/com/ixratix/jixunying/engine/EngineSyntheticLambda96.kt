package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ToolStep
import kotlin.jvm.internal.Ref

class EngineSyntheticLambda96(
    val ref: Ref.ObjectRef<*>,
    val attachment: Attachment,
    val toolStep: ToolStep,
    val engine: Engine,
    val str: String,
) : (Message) -> Any? {
    /**
     * ref is a shared box, so anything the call stores there is seen by whoever created this.
     */
    override fun invoke(p1: Message): Any? {
        return Engine.editImageAttachLambda8(ref, attachment, toolStep, engine, str, p1)
    }
}
