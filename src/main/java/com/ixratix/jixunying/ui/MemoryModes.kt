/*
 * Maps memory mode strings to labels and descriptions, where anything other than "recall" or "off"
 * reads as full. There are two toggle pairs: of/other switch between recall and full, and
 * codeOf/codeNext between recall and off.
 */
package com.ixratix.jixunying.ui

/** 会话记忆模式：完整记忆 / 联想记忆 / 不用记忆。 */
object MemoryModes {
    /** 显示名。 */
    fun name(mode: String) = when (mode) {
        "recall" -> "联想记忆"
        "off" -> "不用记忆"
        else -> "完整记忆"
    }

    /** 紧凑标签。 */
    fun short(mode: String) = when (mode) {
        "recall" -> "联想"
        "off" -> "不用"
        else -> "完整"
    }

    /** 每种模式的一句说明。 */
    fun desc(mode: String) = when (mode) {
        "recall" -> "按这会儿聊的，从记忆里挑相关的带上；很久没用到的往后排，聊到了再浮上来"
        "off" -> "这个会话不带长期记忆"
        else -> "关于你的记忆整份带上，别的话题的按需去查（原来的做法）"
    }

    /** 联想与完整互切。 */
    fun other(mode: String) = if (mode == "recall") "full" else "recall"

    /** 有效口径：会话覆写优先于全局默认，没设的会话跟默认走；只有 recall 保留，其余都按 full。 */
    fun of(convMode: String, defaultMode: String): String {
        // An empty conversation mode inherits the default, so ("", "recall") yields "recall".
        val e = convMode.ifEmpty { defaultMode }
        // Any other value, "off" included, becomes "full", so this never returns "off".
        return e.takeIf { it == "recall" } ?: "full"
    }

    /** 只区分 off / recall：off 之外都按 recall。 */
    fun codeOf(convMode: String) = if (convMode == "off") "off" else "recall"

    /** off 与 recall 互切。 */
    fun codeNext(mode: String) = if (mode == "off") "recall" else "off"
}
