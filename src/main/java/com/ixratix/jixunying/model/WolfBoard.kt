/*
 * Pairs each fixed game setup with a display label and its role list, in which repeated entries
 * give a role's count; the label text is kept in step with the list by hand, since nothing in the
 * code ties them together.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** A board is a fixed, named multiset of [WolfRole]s. Built-ins are [SIX] and [EIGHT]. */
@Serializable
enum class WolfBoard(val label: String, val roles: List<WolfRole>) {
    /**
     * Six entries: two WOLF, SEER, WITCH and two VILLAGER.
     */
    SIX(
        label = "6 人局：2 狼、预言家、女巫、2 平民",
        roles =
            listOf(
                WolfRole.WOLF,
                WolfRole.WOLF,
                WolfRole.SEER,
                WolfRole.WITCH,
                WolfRole.VILLAGER,
                WolfRole.VILLAGER,
            ),
    ),
    /**
     * Eight entries: SIX's roles plus GUARD and a third VILLAGER.
     */
    EIGHT(
        label = "8 人局：2 狼、预言家、女巫、守卫、3 平民",
        roles =
            listOf(
                WolfRole.WOLF,
                WolfRole.WOLF,
                WolfRole.SEER,
                WolfRole.WITCH,
                WolfRole.GUARD,
                WolfRole.VILLAGER,
                WolfRole.VILLAGER,
                WolfRole.VILLAGER,
            ),
    ),
}
