/*
 * Builds display text: a goal message picked by the role's faction, and a roster of the game's
 * roles in enum declaration order.
 */
package com.ixratix.jixunying.model

/**
 * 狼人杀的展示文案。
 */
object WolfText {
    /** 通关目标，按身份所属阵营给出。 */
    fun goal(role: WolfRole): String = when (role.faction) {
        "wolf" -> "你属于狼人阵营：目标是屠边——让神职全部出局，或者平民全部出局；白天要藏好身份，别让好人认出你们。"
        "good" -> "你属于好人阵营：目标是把狼人全部找出来、投票放逐出局。"
        else -> "你还没有阵营：第一夜复制了谁，就和谁一个阵营。"
    }

    /** 本局角色卡一览：按角色顺序列出，多张时前面带数量。 */
    fun roles(list: List<WolfRole>): String =
        WolfRole.entries.mapNotNull { r ->
            val n = list.count { it == r }
            // Absent roles are dropped, and only counts above one get a prefix; for example, two
            // copies give "2 " before the label.
            if (n > 0) (if (n > 1) "$n " else "") + r.label else null
        }.joinToString("、")
}
