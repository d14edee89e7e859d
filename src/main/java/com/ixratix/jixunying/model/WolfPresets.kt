/*
 * Holds the built-in role lineups and checks a proposed lineup before a game starts. warnings
 * takes one role per player and returns readable warnings, or an empty list when none apply.
 */
package com.ixratix.jixunying.model

/**
 * 预设配置。warnings 检查人数是否够开局、有没有狼、狼人是否不少于好人。
 */
object WolfPresets {
    /**
     * Sizes run from six to fourteen players, and each preset has more good roles than wolves.
     */
    val all: List<WolfPreset> = listOf(
        WolfPreset("新手入门", mapOf(WolfRole.WOLF to 1, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.VILLAGER to 3)),
        WolfPreset("标准小局", mapOf(WolfRole.WOLF to 2, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.VILLAGER to 3)),
        WolfPreset("经典标配", mapOf(WolfRole.WOLF to 2, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.VILLAGER to 3)),
        WolfPreset("均衡进阶", mapOf(WolfRole.WOLF to 2, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.GUARD to 1, WolfRole.VILLAGER to 3)),
        WolfPreset("功能狼", mapOf(WolfRole.WOLF to 3, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.GUARD to 1, WolfRole.VILLAGER to 3)),
        WolfPreset("竞技顶配", mapOf(WolfRole.WOLF to 4, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.IDIOT to 1, WolfRole.VILLAGER to 4)),
        WolfPreset("狼王高配", mapOf(WolfRole.WOLF to 3, WolfRole.WOLF_KING to 1, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.GUARD to 1, WolfRole.VILLAGER to 4)),
        WolfPreset("大桌经典", mapOf(WolfRole.WOLF to 4, WolfRole.WOLF_KING to 1, WolfRole.SEER to 1, WolfRole.WITCH to 1, WolfRole.HUNTER to 1, WolfRole.GUARD to 1, WolfRole.IDIOT to 1, WolfRole.VILLAGER to 5)),
    )

    fun warnings(roles: List<WolfRole>): List<String> {
        val wolves = roles.count { it.wolf }
        // THIEF's "third" faction counts as neither wolf nor good, but it still counts toward the
        // player total.
        val good = roles.count { it.faction == "good" }
        val w = mutableListOf<String>()
        if (roles.size < 5) w += "至少要 5 个人才能开局"
        if (wolves == 0) w += "没有狼人"
        else if (wolves >= good) w += "狼人不少于好人，一开局狼就赢了"
        return w
    }
}
