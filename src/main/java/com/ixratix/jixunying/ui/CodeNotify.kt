/*
 * Turns the changes between two snapshots into notices. A notice is made when a tool step newly
 * reaches approval "waiting", or when an AI message moves from STREAMING or PENDING to DONE, ERROR
 * or STOPPED. Messages are matched by id, and user messages are ignored.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.ToolStep

// 什么时候该推送 Code 动静（纯函数，无副作用）——只看两次消息快照的变化。
object CodeNotify {
    fun plan(
        before: List<Message>,
        after: List<Message>,
        convId: String,
        title: String,
        openConvId: String?,
        foreground: Boolean,
    ): List<CodeNotice> {
        // 前台且正看着这条 Code：不打扰（IM 语义）。
        if (foreground && openConvId == convId) return emptyList()
        val prevById = before.associateBy { it.id }
        val out = mutableListOf<CodeNotice>()
        val name = title.ifBlank { "Code 会话" }
        for (m in after) {
            if (m.role != Role.AI) continue
            val prev = prevById[m.id]
            // 某步刚进入「等我批准」
            val was = (prev?.tools ?: emptyList()).filter { it.approval == "waiting" }.map { it.id }.toSet()
            for (t in m.tools.filter { it.approval == "waiting" && it.id !in was })
                out += CodeNotice(convId, key(convId, m.id, t.id, "wait"), "等你批准",
                    "「$name」${stepText(t)}")
            // 这条消息刚落定（从生成中变而来）
            if (prev != null && (prev.status == MsgStatus.STREAMING || prev.status == MsgStatus.PENDING))
                when (m.status) {
                    // All three outcomes share the "done" key, so each message reports completion
                    // at most once.
                    MsgStatus.DONE -> out += CodeNotice(convId, key(convId, m.id, "", "done"),
                        "Code 栏", "「$name」做完了")
                    MsgStatus.ERROR -> out += CodeNotice(convId, key(convId, m.id, "", "done"),
                        "Code 栏出错", "「$name」出错了：${m.error.ifBlank { "没说是什么错，打开看看" }}")
                    MsgStatus.STOPPED -> out += CodeNotice(convId, key(convId, m.id, "", "done"),
                        "Code 栏", "「$name」停下了")
                    else -> {}
                }
        }
        return out
    }

    /**
     * Example: key("c1", "m2", "", "done") gives "code:c1:m2::done".
     */
    private fun key(convId: String, msgId: String, tool: String, what: String) = "code:$convId:$msgId:$tool:$what"
    private fun stepText(t: ToolStep) = when (t.kind) {
        "run" -> "要跑一条命令：" + t.input.take(60)
        "edit" -> "要改文件 " + t.input
        "write" -> "要写文件 " + t.input
        else -> "有一步在等你批准：" + t.input
    }
}
