/*
 * Decides whether a werewolf game has ended from the seat list and shuffles the role cards onto
 * seats. Both functions depend only on their arguments, and dealing is fully driven by the
 * supplied Random.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfSeat
import kotlin.random.Random

/**
 * 狼人杀“规则引擎”。
 * 只管发牌 + 胜负判定。
 */
object WolfRules {

    /**
     * 屠边胜负判定，返回（阵营 "wolf" | "good"，说明），未分胜负时返回 null：
     * - 狼人全灭  → 好人胜
     * - 神职全灭（板子里有神职） → 狼人胜（屠边）
     * - 平民全灭（板子里有平民） → 狼人胜（屠边）
     * - 狼数 >= 好人数     → 狼人胜
     */
    fun winner(seats: List<WolfSeat>): Pair<String, String>? {
        val alive = seats.filter { it.alive }
        val wolves = alive.count { it.role.wolf }
        val goods = alive.count { it.role.faction == "good" }
        val gods = alive.count { it.role.god }
        val villagers = alive.count { it.role == WolfRole.VILLAGER }
        // Totals come from every seat, dead or alive, so a side wipe-out only counts when the
        // board had that group at all.
        val totalGods = seats.count { it.role.god }
        val totalVill = seats.count { it.role == WolfRole.VILLAGER }

        // Checks run in order, so an all-wolves-dead board goes to good even if gods are also
        // gone.
        if (wolves == 0) return "good" to "狼人全部出局，好人赢"
        if (totalGods > 0 && gods == 0) return "wolf" to "神职全部出局，狼人赢（屠边）"
        if (totalVill > 0 && villagers == 0) return "wolf" to "平民全部出局，狼人赢（屠边）"
        // Only faction "good" counts here; with 2 wolves and 2 good alive, wolves win.
        if (wolves >= goods) return "wolf" to "狼人数不少于好人，狼人赢"
        return null
    }

    /**
     * 依板子把身份牌发乱重排（再按座位绑定）。
     * fixed：可注入“固定身份配置”（座位号 → 身份），发牌时这些座位不参与随机、直接套用。
     * 默认空，行为与随机发牌完全一致。
     */
    fun deal(roles: List<WolfRole>, rng: Random, fixed: Map<Int, WolfRole> = emptyMap()): List<WolfRole> {
        // 固定座位身份从牌堆里剔除后只随机剩余牌，再把剩余牌按“非固定座位”顺序填入。
        val pool = roles.toMutableList()
        // remove drops one matching card per fixed entry, so duplicate fixed roles each consume
        // one copy.
        for (r in fixed.values) pool.remove(r)
        pool.shuffle(rng)
        var it = pool.iterator()
        return roles.indices.map { i ->
            val seat = i + 1
            // Seats are numbered from 1; with six roles and fixed {3: SEER}, seat 3 gets SEER and
            // the other five take shuffled cards in order.
            fixed[seat] ?: it.next()
        }
    }
}
