package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 立场议题。
 *
 *  - [aiVerdict]：AI 的见解
 *  - [verdict]：用户确认值；空=未定
 *  二者编码一致（选项key/none/open）。
 */
@Serializable
data class StanceTopic(
    val id: String,
    val convId: String,
    val askId: String = "",
    val question: String,              // 议题题干
    val options: List<StanceOption> = emptyList(), // 有序选项
    val entries: List<StanceEntry> = emptyList(),  // 立场时间线，末条最新
    val verdict: String = "",          // [用户确认值] 选项 key / "none" / "open"；空=未定
    val aiVerdict: String = "",        // [AI 的见解] 编码同 verdict；也可能是不能作结论的值（如 "?"）
    val aiReason: String = "",         // AI 见解的理由
    val aiSources: List<SearchSource> = emptyList(), // AI 见解的来源
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L           // 最近一次变更时刻
) {
    /**
     * If keys repeat, the earliest option wins. An unknown key gives null, which makes aiCounts
     * reject AI verdicts outside the option list.
     */
    fun option(key: String): StanceOption? = options.firstOrNull { it.key == key }

    /** memberId 的最新一条立场（只算时间早于 [before] 的条目） */
    fun latestOf(memberId: String, before: Long = Long.MAX_VALUE): StanceEntry? =
        entries.lastOrNull { it.memberId == memberId && it.time < before }

    /** 生效的结论：用户确认值优先；未确认时仅当 countAi 且 AI 见解有效(aiCounts)才用 AI 见解 */
    fun effectiveVerdict(countAi: Boolean): String =
        verdict.ifBlank { if (countAi && aiCounts()) aiVerdict else "" }

    /** AI 见解本身可作 verdict（none / open / 已有选项的 key） */
    fun aiCounts(): Boolean = aiVerdict == NONE || aiVerdict == OPEN || option(aiVerdict) != null

    companion object {
        /**
         * UNCLEAR is neither NONE nor OPEN, so an aiVerdict of "?" fails aiCounts unless some
         * option uses "?" as its key; effectiveVerdict then stays blank until the user confirms.
         */
        const val NONE = "none"; const val OPEN = "open"; const val UNCLEAR = "?"
    }
}
