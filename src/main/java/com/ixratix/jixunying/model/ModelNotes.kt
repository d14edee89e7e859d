/*
 * Maps a model id to a short behavior note by matching lowercase prefixes, and turns the note's
 * preferred flag into a sort key; rank reuses of, so both share one prefix table.
 */
package com.ixratix.jixunying.model

/**
 * 各模型脾性速记（模型 id 前缀 → 速记）。
 */
object ModelNotes {

    /** 速记 + 是否首选。 */
    class Note(val text: String, val preferred: Boolean = false)

    fun of(modelId: String): Note? {
        /**
         * Trims and lowercases so an id like " GLM-5.3-Flash-x" still matches the lowercase
         * prefixes below.
         */
        val k = modelId.trim().lowercase()
        return when {
            k.startsWith("deepseek-flash") ||
            k.startsWith("deepseek-v4-flash") -> Note(
                "便宜、快；在本应用里偶尔结尾追问「需要我……吗」。不带设定时爱加标题加粗、挨骂先检讨",
            )
            k.startsWith("glm-5.3-flash") -> Note(
                "聊天首选。五家 Flash 里最干净：在本应用里几乎不讲思路、不挂免责、不追问", preferred = true,
            )
            k.startsWith("minimax-m3.1-flash") -> Note(
                "回答偏长（平均六七百字），爱单列注意事项、结尾追问",
            )
            k.startsWith("mimo-v2.6-flash") -> Note(
                "爱用「--」分隔；挨骂时会照抄设定里的示例原话",
            )
            k.startsWith("qwen3.8-omni-flash") -> Note(
                "回答偏长（平均五百字，不带设定时一千七百多字），爱用「--」分隔",
            )
            else -> null
        }
    }

    /** 排序键（小的优先）：preferred 为 0，其余为 1。 */
    fun rank(modelId: String): Int {
        val n = of(modelId)
        // Unknown ids and non-preferred notes both give 1, so only ids starting with glm-5.3-flash
        // rank 0.
        return if (n?.preferred == true) 0 else 1
    }
}
