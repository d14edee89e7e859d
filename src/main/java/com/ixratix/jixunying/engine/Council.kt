/*
 * Builds the anonymised prompts and processes the text results of a cross-review between several
 * AI answers. Answers go out under the codes in letters, each review's last ranking line is turned
 * into indices into that list, and the averaged 1-based positions and the reviews feed the chair's
 * prompt. reveal then swaps the codes in the final text back to real names. Callers must keep each
 * answer's position in letters consistent across every step, because every function here maps
 * indices through letters.
 */
package com.ixratix.jixunying.engine

/**
 * 会审流程里的纯文字函数：拼互评和终审的提示词、解析互评里的名次行、
 * 算平均名次，最后把回答代号换回真名。
 */
object Council {

    /**
     * Only ten codes exist, so no more than ten answers can be told apart.
     */
    val letters = listOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")

    /** 把各家的回答（代号, 正文）抄进互评提示词，请它们逐个点评并排出名次。 */
    fun reviewPrompt(question: String, answers: List<Pair<String, String>>): String = buildString {
        append("用户的问题：\n").append(question.trim()).append("\n\n")
        append("下面是几位 AI 各自独立给出的回答。名字隐去了、顺序打乱了，里面可能有你自己的。\n\n")
        for ((letter, text) in answers) {
            append("【回答").append(letter).append("】\n")
            append(text.trim().take(6000)).append("\n\n")
        }
        append("请做互评：\n")
        append("1. 逐个看每个回答：哪里对，哪里错（事实、计算、逻辑），漏了什么。说具体，不客套；全对就说全对。\n")
        append("2. 最后单独一行写名次，从好到差，格式：名次：")
        // Shows the expected format using the answers' own codes in the order given, such as "甲 >
        // 乙 > 丙".
        append(answers.joinToString(" > ") { it.first })
        append("\n")
        append("只评回答本身，不猜是谁写的。")
    }

    /**
     * 从一段互评文字里找最后一行「名次：」，冒号全角半角都收，
     * 把其中出现的代号按顺序换成下标返回；不足两个时返回 null。
     */
    fun parseRanking(text: String, n: Int): List<Int>? {
        // Searching from the end means a review's last ranking line wins over any earlier mention.
        val line = text.lines().asReversed().firstOrNull { it.contains(Regex("名次\\s*[:：]")) } ?: return null
        // substringAfter returns the whole string when the delimiter is missing, so chaining the
        // two calls handles either colon.
        val tail = line.substringAfter('：').substringAfter(':')
        val ranks = mutableListOf<Int>()
        for (ch in tail) {
            val idx = letters.indexOf(ch.toString())
            // Codes at index n or above and repeats are dropped. With n=3, "乙 > 甲 > 乙 > 丁" gives
            // [1, 0].
            if (idx in 0 until n && idx !in ranks) ranks += idx
        }
        return ranks.takeIf { it.size >= 2 }
    }

    /** 平均名次：数字越小排得越靠前。只算出现在名次表里的位置，一次都没被排到的回答不在结果里。 */
    fun averageRanks(rankings: List<List<Int>>, n: Int): Map<Int, Double> {
        val scores = mutableListOf<Pair<Int, Double>>()
        for (v in 0 until n) {
            // For rankings [[1,0],[0,2,1]] and n=3, answer 0 gets positions [2,1] and an average
            // of 1.5. Answer 2 gets only [2] and an average of 2.0.
            val positions = rankings.mapNotNull { r -> r.indexOf(v).takeIf { it >= 0 }?.plus(1) }
            if (positions.isNotEmpty()) scores += v to positions.average()
        }
        return scores.toMap()
    }

    /** 给主席写终审的提示词，把匿名的回答、互评意见和平均名次都摊开。 */
    fun chairPrompt(
        question: String,
        answers: List<Pair<String, String>>,
        reviews: List<String>,
        avg: Map<Int, Double>,
    ): String = buildString {
        append("你是这次会审的主席，要给用户写最终答案。今天是 ").append(Today.describe(Today.date()))
        append("\n\n用户的问题：\n").append(question.trim())
        append("\n\n几位 AI 各自独立的回答（隐去了名字）：\n\n")
        for ((letter, text) in answers) {
            append("【回答").append(letter).append("】\n")
            append(text.trim().take(6000)).append("\n\n")
        }
        if (reviews.isNotEmpty()) {
            append("它们互相评审的意见：\n\n")
            for ((i, r) in reviews.withIndex()) {
                append("【评审 ").append(i + 1).append("】\n")
                append(r.trim().take(4000)).append("\n\n")
            }
        }
        if (avg.isNotEmpty()) {
            append("互评的平均名次（越小越好）：")
            // Each key indexes letters, so keys must be below 10. Entries are listed from the best
            // average to the worst.
            append(avg.entries.sortedBy { it.value }.joinToString("，") { "回答${letters[it.key]} ${"%.1f".format(it.value)}" })
            append("\n\n")
        }
        append("请写最终答案：\n")
        append("- 先直接给结论。\n")
        append("- 首轮分歧：一开始有几种说法，各是什么，哪几个回答一致。\n")
        append("- 依据：结论靠什么站得住；互评里指出的错误要说清楚是对是错。\n")
        append("- 少数派意见：和结论不一样的说法是什么、有没有道理，不能略掉；少数派说对了就照少数派的来。\n")
        append("- 还不确定的地方。\n")
        append("提到某个回答时用「回答甲」这样的代号。名次只是参考，结论按道理定，不按人多。")
    }

    /**
     * 把文字里的「回答甲」或「【甲】」换成真名并保留代号；
     * names 里没有的代号原样保留。
     */
    fun reveal(text: String, names: Map<String, String>): String {
        if (names.isEmpty()) return text
        val alt = names.keys.joinToString("|") { Regex.escape(it) }
        // Group 1 catches the 回答X form and group 2 the bracketed 【X】 form, and exactly one of them
        // is non-empty in any match.
        val re = Regex("回答($alt)|【($alt)】")
        return re.replace(text) { m ->
            val key = m.groupValues[1].ifEmpty { m.groupValues[2] }
            val real = names[key] ?: return@replace m.value
            if (m.groupValues[1].isNotEmpty()) "$real（回答$key）" else "【$real（回答$key）】"
        }
    }
}
