/*
 * Holds a role mix as counts per role, deriving the total players and an expanded role list.
 */
package com.ixratix.jixunying.model

data class WolfPreset(val name: String, val roles: Map<WolfRole, Int>) {
    val players: Int get() = roles.values.sum()
    val list: List<WolfRole> get() = buildList {
        // Lists roles in enum declaration order, each repeated by its count; absent roles add
        // nothing.
        for (r in WolfRole.entries) addAll(List(roles[r] ?: 0) { r })
    }
}
