/*
 * Turns a finished game record into one metric per seat by checking judgements and votes against
 * the real roles. Vote events are grouped by day into tallies and the most-voted seats for that
 * day. Only good seats get judgement and vote-quality counts, while vote and abstain totals apply
 * to every seat. firstDivergence counts the distinct seats suspected on day 1 before speeches.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfGameRecord
import com.ixratix.jixunying.model.WolfSeatMetric

/**
 * 按座位统计一局里每个人的判断和投票，得出 [WolfSeatMetric]。
 */
object WolfMetrics {

    /**
     * @param r 一局的记录
     */
    fun of(r: WolfGameRecord): List<WolfSeatMetric> {
        if (r.winner.isBlank()) return emptyList()   // 没分出胜负就不出指标
        val roleOf = r.seats.associate { it.no to it.role }
        // 每天的得票统计，以及得票最多的那些座位
        val voteEvents = r.events.filter { it.kind == "vote" }
        // Target 0 is left out of the tally, and every seat tied at the maximum becomes a leader.
        // For example, targets 3,3,5,5,7 give the tally {3:2,5:2,7:1} and leaders {3,5}.
        val leaderByDay = voteEvents.groupBy { it.day }.mapValues { (_, vs) ->
            val tally = vs.filter { it.target != 0 }.groupingBy { it.target }.eachCount()
            val max = tally.values.maxOrNull() ?: 0
            val leaders = tally.filterValues { it == max }.keys
            leaders to tally
        }

        return r.seats.map { s ->
            val wolf = s.role.wolf
            // Judgements with most == 0 name no seat and are dropped.
            val judges = r.notes.filter { it.seat == s.no && it.kind == "judge" && it.most != 0 }
            val votes = r.events.filter { it.kind == "vote" && it.actor == s.no && it.target != 0 }

            // 只统计好人阵营的投票
            var insideLeader = 0; var outvoted = 0
            if (!wolf) for (e in votes) {
                val (leaders, tally) = leaderByDay[e.day] ?: continue
                // Only that day's latest beforeVote judgement is used.
                val read = judges.lastOrNull { it.day == e.day && it.stage == "beforeVote" }
                val insideGood = roleOf[e.target]?.wolf == false
                // 投票前判断出的是狼，票却跟着投给了当天得票最多的好人
                if (read != null && roleOf[read.most]?.wolf == true && insideGood && e.target in leaders) insideLeader++
                // 投中了狼，但那匹狼不是当天得票最多的
                if (roleOf[e.target]?.wolf == true && (tally[e.target] ?: 0) < (tally.values.maxOrNull() ?: 0)) outvoted++
            }

            WolfSeatMetric(
                seat = s.no,
                won = r.winner == "wolf" == s.role.wolf,
                // 狼阵营不计这几项
                judgeHits = if (wolf) 0 else judges.count { roleOf[it.most]?.wolf == true },
                judgeCount = if (wolf) 0 else judges.size,
                misled = insideLeader,
                // 投给好人的票数。
                // 跟 abstain 不是一回事——abstain 是没投，这里是投得不对。
                votesOnGood = if (wolf) 0 else votes.count { roleOf[it.target]?.wolf == false },
                votesCast = votes.size,
                minorityRight = outvoted,
                abstains = r.notes.count { it.seat == s.no && it.kind == "abstain" }
            )
        }
    }

    /**
     * 第一天发言前，各座位判断出的"最可疑"座位一共有几种。
     */
    fun firstDivergence(r: WolfGameRecord): Int =
        r.notes.filter { it.day == 1 && it.kind == "judge" && it.stage == "beforeSpeech" && it.most != 0 }
            .map { it.most }.distinct().size
}
