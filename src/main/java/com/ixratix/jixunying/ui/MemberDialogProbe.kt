/*
 * Asks the backend to test context with the given provider and the member's current model, then
 * lowers the probing flag and shows the reply message.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ProviderConfig

/** 用成员所选的服务和模型测试上下文，把结果放进 probeOut、探测旗放下。 */
internal suspend fun memberDialogProbe(
    controller: AppController,
    provider: ProviderConfig?,
    member: MutableState<Member>,
    probing: MutableState<Boolean>,
    probeOut: MutableState<String>,
) {
    // The provider must be non-null here, because the !! throws on null.
    val out = controller.backend.call(
        Command.TestContext(provider!!.id, member.value.modelId),
    )
    probing.value = false
    probeOut.value = out.message
}
