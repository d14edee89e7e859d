/*
 * Tracks running messages across repeated due calls and reports those whose signature stayed
 * unchanged for a backing-off interval. State lives in seen, keyed by message id only, and is
 * dropped once a message stops running or leaves the snapshot.
 */
package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ToolStep

/**
 * 卡死监控：判定哪些运行中（PENDING / STREAMING）的消息「长时间没有任何进展」需要探查。
 *
 * 签名由 status/正文长度/推理长度/error/各工具 (id,approval,ok) 拼成 Int；任一变化 → 活着（不探、复位）。
 * 签名连续不变达到门槛（首次为 firstGap）→ 探一次，之后门槛翻倍，封顶 maxGap。
 */
class StuckWatch(private val firstGap: Long = 30_000, private val maxGap: Long = 120_000) {
    private class Seen(var sig: Int, var since: Long, var gap: Long)
    private val seen = HashMap<String, Seen>()

    companion object {
        /** PENDING 或 STREAMING 即运行中。 */
        fun running(m: Message): Boolean = m.status == MsgStatus.PENDING || m.status == MsgStatus.STREAMING
        private fun signature(m: Message): Int =
            listOf(m.status, m.content.length, m.reasoning.length, m.error,
                m.tools.map { Triple(it.id, it.approval, it.ok) }).hashCode()
    }

    /**
     * 把快照 [all]（convId→全部消息）喂进来，返回这轮「签名没变、达探查门槛、需要探查」的
     * (convId,msgId)。本类只判时机，不发 HTTP。
     */
    fun due(all: Map<String, List<Message>>, now: Long): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        val live = HashSet<String>()
        for ((cid, msgs) in all) {
            for (m in msgs) {
                if (!running(m)) continue
                live.add(m.id)
                val sig = signature(m)
                val s = seen[m.id]
                if (s == null || s.sig != sig) { seen[m.id] = Seen(sig, now, firstGap); continue }    // 签名变 → 活着，复位
                // With the defaults, probes come at 30 s, then 60 s later, then every 120 s.
                if (now - s.since < s.gap) continue                    // 未达门槛
                out.add(cid to m.id)                                    // 达门槛 → 探查
                s.since = now
                s.gap = minOf(s.gap * 2, maxGap)                        // 下次门槛翻倍，封顶 maxGap
            }
        }
        // Also removes messages missing from this snapshot, so they start fresh if they come back.
        seen.keys.retainAll(live)                                       // 清掉不再运行的
        return out
    }
}
