/*
 * Decides whether a model reply announced an action but ended without acting. announcedButIdle is
 * the only check, and TEXT and MAX_PER_TASK are constants offered to callers.
 */
package com.ixratix.jixunying.engine.code

/**
 * 模型说"马上去做/这就开始"却不调工具时，这一轮就停住了。
 * 这里判定这种情形，并给出一条续活提醒文本。
 *
 * 纯判定对象，不碰引擎状态。
 *  - 末尾以 `：:` 结尾，或收尾段命中"即将动手"的意图词 → 判为说了没做；
 *  - 收尾段含问号 / 请用户确认的说法 → 视为在等用户，不催。
 */
object CodeNudge {
    /** 同一任务最多续活几次 */
    const val MAX_PER_TASK = 2

    const val TEXT = "（程序提醒：你上一句说要去做，但没有调用工具，这一轮就停了。" +
        "要做就现在直接调用工具去做；已经做完了、或者是在等用户回答，就直接说一句，不用再调用。）"

    private val ENDS_WITH_COLON = Regex("[：:]\\s*$")
    private val GOING_TO_ACT = Regex(
        "马上(动手|开始|做|去|执行|搬|复制|改|跑|读|查)|这就(去|做|开始|动手)|现在(就|继续|开始|动手)|" +
            "(查|读|看|列|确认)完就(动手|开始|做|搬|改)|继续(做|干|搬|执行)|开始(动手|搬|复制|执行)|" +
            "我先(去|查|读|看|跑|列|做|改)|先(去|查|读|看|跑|列)一下"
    )
    // 问号/求确认 = 等人定夺，不催
    private val WAITING_FOR_USER = Regex("[？?]|你(回|看|定|说|确认|决定|选)|告诉我|要不要|行不行|可以吗|好吗|对吗|对吧")

    fun announcedButIdle(content: String): Boolean {
        val text = content.trim()
        if (text.isEmpty()) return false
        // For example, a long reply whose last paragraph reads 我先查一下 is judged only on that
        // closing paragraph, capped at its last 160 characters.
        val tail = text.substringAfterLast("\n\n").takeLast(160)  // 只看收尾段，别被正文长文的"查一下"误命中
        if (WAITING_FOR_USER.containsMatchIn(tail)) return false
        // Waiting for the user wins over both signals. The colon regex is anchored at the end, so
        // scanning the whole text only tests its final character.
        return ENDS_WITH_COLON.containsMatchIn(text) || GOING_TO_ACT.containsMatchIn(tail)
    }
}
