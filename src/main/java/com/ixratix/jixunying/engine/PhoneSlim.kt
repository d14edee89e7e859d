/*
 * `event` rewrites only `MessageUpsert` and `Messages`, passing every other event through.
 * `message` runs `step` over each tool and returns the original instance when nothing changed, so
 * untouched messages are not copied.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ToolStep

/*
 * 推送给手机的事件瘦身。
 *
 * 原则：只瘦内容，不改形态。过长的 reasoning 只留末尾，工具步骤的 input 截短、output 清空并标记 trimmed。
 */
object PhoneSlim {
    const val INPUT_KEEP = 200
    const val REASONING_KEEP = 600

    fun event(e: Event): Event = when (e) {
        is Event.MessageUpsert -> Event.MessageUpsert(message(e.message))
        is Event.Messages -> Event.Messages(e.convId, e.messages.map { message(it) })
        else -> e
    }

    // 其余字段原样保留。
    fun message(m: Message): Message {
        // Keeps the tail of the reasoning: 1000 characters become the last 600.
        val r = if (m.reasoning.length <= REASONING_KEEP) m.reasoning else "" + m.reasoning.takeLast(REASONING_KEEP)
        val t = m.tools.map { step(it) }
        return if (r == m.reasoning && t == m.tools) m else m.copy(reasoning = r, tools = t)
    }

    fun step(t: ToolStep): ToolStep {
        if (t.trimmed) return t                    // 已裁过的不再裁。
        // 待审批的步骤和 todo/plan 卡原样保留。
        if (t.approval == "waiting" || t.kind == "todo" || t.kind == "plan") return t
        // A step with no output and input of at most 200 characters stays unmarked. Otherwise, for
        // example, 250 characters of input are cut to the first 200 and the output is cleared.
        if (t.output.isEmpty() && t.input.length <= INPUT_KEEP) return t
        return t.copy(input = t.input.take(INPUT_KEEP), output = "", trimmed = true)
    }
}
