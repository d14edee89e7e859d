/*
 * Runs WolfGame from first night to a winner with a scripted WolfBrain, so every knife, guard,
 * save, poison and vote is fixed in advance, then checks the finished WolfGameRecord: the winner,
 * each seat's death reason, who may see an event, and the metrics count. game() builds numbered
 * seats from a role list, a WolfGate that never holds a step, and a counting clock; each test's
 * lambda maps a seat and an ask kind to a reply string. The last two tests call WolfPrompts.user
 * and WolfRules.winner directly on hand-built seats and records.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfEvent
import com.ixratix.jixunying.model.WolfGameRecord
import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfRole.GUARD
import com.ixratix.jixunying.model.WolfRole.SEER
import com.ixratix.jixunying.model.WolfRole.VILLAGER
import com.ixratix.jixunying.model.WolfRole.WITCH
import com.ixratix.jixunying.model.WolfRole.WOLF
import com.ixratix.jixunying.model.WolfSeat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 法官的规则：夜里的刀、守、救、毒怎么结算，白天投票出局，谁赢。AI 换成按剧本回答的假脑子。 */
class WolfGameTest {
    /**
     * Free asks all get an empty JSON object; every act step goes to the test's lambda, so the
     * lambda alone decides targets, witch choices, votes and speeches.
     */
    private class Script(val answer: (WolfSeat, WolfAsk) -> String) : WolfBrain {
        override suspend fun ask(seat: WolfSeat, system: String, user: String) = "{}"
        override suspend fun act(seat: WolfSeat, system: String, user: String, step: WolfAsk) = answer(seat, step)
    }

    private fun game(roles: List<WolfRole>, answer: (WolfSeat, WolfAsk) -> String): WolfGame {
        // Seat numbers start at 1 to match the numbers the scripts return, so role list index 0 is
        // seat 1, "m1" and "AI1".
        val seats = roles.mapIndexed { i, r -> WolfSeat(no = i + 1, role = r, memberId = "m${i + 1}", name = "AI${i + 1}") }
        val gate = object : WolfGate { override suspend fun before(label: String) {} }
        var t = 0L
        // The clock returns 1, 2, 3 and so on across calls, so timestamps rise and repeat
        // identically from run to run.
        return WolfGame(WolfGameRecord(id = "g", seats = seats, roles = roles), Script(answer), gate, { ++t })
    }

    /**
     * A reply with a thinking block before the JSON; scripts answer target(0) for seats that have
     * nobody to pick.
     */
    private fun target(n: Int) = "<想法>想好了</想法>{\"target\": $n}"

    @Test fun poisonAndVoteGiveGoodTheWin() = runBlocking {
        // Trace: wolves knife 5, the witch lets 5 die and poisons 1, the seer checks 1. Living by
        // day are 2, 3, 4 and 6; wolf 2 votes 3 and the other three vote 2, so 2 goes out 3 to 1,
        // both wolves are dead, and good wins.
        val g = game(listOf(WOLF, WOLF, SEER, WITCH, VILLAGER, VILLAGER)) { s, a ->
            when (a.kind) {
                "target" -> when (s.role) { WOLF -> target(5); SEER -> target(1); else -> target(0) }
                "witch" -> "{\"save\": false, \"poison\": 1}"
                "vote" -> target(if (s.role == WOLF) 3 else 2)
                else -> "<发言>我是好人</发言>"
            }
        }
        val r = g.run()
        val by = r.seats.associateBy { it.no }
        assertEquals("good", r.winner)
        assertEquals("wolf", by.getValue(5).deathReason)
        assertEquals("poison", by.getValue(1).deathReason)
        assertEquals("vote", by.getValue(2).deathReason)
        assertTrue(by.getValue(3).alive && by.getValue(4).alive && by.getValue(6).alive)
        // 查验结果只给预言家看
        assertEquals(listOf(3), r.events.first { it.kind == "seerResult" }.visibleTo)
        // Six metrics come back, as many as there are seats in this game.
        assertEquals(6, r.metrics.size)
    }

    @Test fun guardedAndSavedTheSameNightStillDies() = runBlocking {
        // Wolves and guard both pick 4 and the witch saves 4 too, yet 4 still dies by "wolf":
        // guard and save on one night do not add up to protection.
        val r = guardNight(save = true)
        assertFalse(r.seats.first { it.no == 4 }.alive)
        assertEquals("wolf", r.seats.first { it.no == 4 }.deathReason)
    }

    @Test fun guardedAloneSurvives() = runBlocking {
        // With only the guard on 4 and no poison (target 0), nobody dies that night.
        val r = guardNight(save = false)
        assertTrue(r.seats.first { it.no == 4 }.alive)
    }

    /** 狼刀 4 号、守卫守 4 号，女巫救不救看 [save]；第二天大家投狼。 */
    private suspend fun guardNight(save: Boolean): WolfGameRecord = game(listOf(WOLF, GUARD, WITCH, VILLAGER, VILLAGER, SEER)) { s, a ->
        when (a.kind) {
            "target" -> when (s.role) { WOLF -> target(4); GUARD -> target(4); SEER -> target(1); else -> target(0) }
            "witch" -> "{\"save\": $save, \"poison\": 0}"
            "vote" -> target(if (s.role == WOLF) 2 else 1)
            else -> "<发言>过</发言>"
        }
    }.run()

    /**
     * An "act" event with an empty visibility list still reaches seat 2's prompt, written as the
     * day number plus the judge's-record label.
     */
    @Test fun aPublicActReadsAsTheJudgesRecord() {
        val seats = listOf(WolfSeat(1, WOLF), WolfSeat(2, VILLAGER))
        val r = WolfGameRecord(id = "g", seats = seats, events = listOf(WolfEvent(1, false, "act", 1, 0, "1号 翻牌", emptyList(), 0)))
        assertTrue(WolfPrompts.user(r, seats[1], 1, false, "发言").contains("第1天 （法官记录）1号 翻牌"))
    }

    @Test fun winnerRules() {
        // Seats are numbered in argument order with the given alive flag; the cases read: all
        // wolves dead gives good; one wolf alive with seer and witch dead gives wolf; two living
        // wolves against two others gives wolf; one wolf against three others gives null, so the
        // game goes on.
        fun seats(vararg r: Pair<WolfRole, Boolean>) = r.mapIndexed { i, (role, alive) -> WolfSeat(i + 1, role, alive = alive) }
        assertEquals("good", WolfRules.winner(seats(WOLF to false, SEER to true, VILLAGER to true))?.first)
        assertEquals("wolf", WolfRules.winner(seats(WOLF to true, SEER to false, WITCH to false, VILLAGER to true, VILLAGER to true))?.first)
        assertEquals("wolf", WolfRules.winner(seats(WOLF to true, WOLF to true, SEER to true, VILLAGER to true, VILLAGER to false))?.first)
        assertNull(WolfRules.winner(seats(WOLF to true, SEER to true, VILLAGER to true, VILLAGER to true)))
    }
}
