/*
 * Reranks search results mixed from several sources by the share of query terms found in each
 * result's title plus snippet. terms splits the query into units, score turns them into a
 * fraction, and pick merges, deduplicates, filters and trims the lists using that score.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.SearchSource

/**
 * 轻量相关度重排：多源混合时只按查询相关度留 Top-N。
 *
 * 打分 = 查询里的词项（英文词/数字串 + 中文二元组）在 标题+摘要 里的命中占比。
 */
object Relevance {

    /** 把查询拆成命中单元：拉丁/数字词（≥2 字符，转小写）+ 中文连续段的二元组（单字段保留单字）。 */
    private fun terms(q: String): Set<String> {
        val out = LinkedHashSet<String>()
        for (m in Regex("""[A-Za-z0-9][A-Za-z0-9.+#-]*""").findAll(q)) {
            if (m.value.length >= 2) out += m.value.lowercase()
        }
        for (m in Regex("""[\u4e00-\u9fff]+""").findAll(q)) {
            val run = m.value
            if (run.length == 1) { out += run; continue }
            // A Chinese run of four characters yields three overlapping pairs, and a lone
            // character is kept as is. Latin tokens shorter than two characters are dropped above.
            for (i in 0 until run.length - 1) out += run.substring(i, i + 2)
        }
        return out
    }

    /** 命中占比，0..1。查询没有可用词项时给满分。 */
    fun score(q: String, s: SearchSource): Double {
        val ts = terms(q)
        // With no usable terms every source scores 1.0, so none is dropped by the min filter in
        // pick.
        if (ts.isEmpty()) return 1.0
        val blob = "${s.title} ${s.snippet}".lowercase()
        // Example: 3 terms with 2 found gives 0.667. The blob is lowercased to match the
        // lowercased Latin terms.
        return ts.count { blob.contains(it) }.toDouble() / ts.size
    }

    /**
     * 多路结果按轮次交织、按 URL（去掉末尾 `/`）去重后，丢掉得分低于 [min] 的，
     * 按得分从高到低留 Top-N。
     */
    fun pick(q: String, lists: List<List<SearchSource>>, n: Int, min: Double = 0.2): List<SearchSource> {
        val seen = HashSet<String>()
        val flat = buildList {
            val rounds = lists.maxOfOrNull { it.size } ?: 0
            for (i in 0 until rounds) for (l in lists) {
                val s = l.getOrNull(i) ?: continue
                // Only the first copy of a URL in interleaved order is kept, and in each round
                // earlier lists come first.
                if (seen.add(s.url.trimEnd('/'))) add(s)
            }
        }
        val scored = flat.map { it to score(q, it) }
        // The sort is stable, so equal scores keep their interleaved order.
        return scored.filter { it.second >= min }.sortedByDescending { it.second }
            .take(n).map { it.first }
    }
}
