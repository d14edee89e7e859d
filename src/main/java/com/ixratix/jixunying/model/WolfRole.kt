/*
 * Defines each playable role with its name, icon, faction string, god flag and ability text. The
 * wolf, canExplode and gunner checks are derived from the faction string or from the constant
 * itself.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 角色定义：中文名、图标、所属阵营、是否神职、技能说明。
 * faction: "wolf" / "good" / "third"（第三方不属于好人也不属于狼人）
 */
@Serializable
enum class WolfRole(
    val label: String,
    val icon: String,
    val faction: String,
    val god: Boolean = false,
    val desc: String,
) {
    /**
     * Wolf roles, THIEF and VILLAGER keep god false, while the good special roles pass true
     * positionally.
     */
    WOLF("普通狼", "🐺", "wolf", desc = "每晚和狼队一起刀一个人；白天藏好身份，发言时可以自爆（自己出局，直接进夜晚）。"),
    WOLF_KING("狼王", "👑", "wolf", desc = "狼人。出局时可以开枪带走一个人（被毒死、自爆不能开枪）。"),
    WHITE_WOLF("白狼王", "🤍", "wolf", desc = "狼人。白天发言时可以自爆并带走一个人，直接进夜晚。"),
    BEAUTY_WOLF("狼美人", "💋", "wolf", desc = "狼人。第一夜魅惑一个好人，狼美人出局时被魅惑的人一起出局。"),
    SEER("预言家", "🔮", "good", true, "每晚查验一个人，知道他是好人还是狼人。"),
    WITCH("女巫", "🧪", "good", true, "解药、毒药各一瓶，一晚最多用一瓶；知道当晚谁被刀；不能救自己。"),
    HUNTER("猎人", "🏹", "good", true, "被狼刀死或被投票出局时可以开枪带走一个人（被毒死不能开枪）。"),
    IDIOT("白痴", "🤡", "good", true, "被投票出局时翻牌免死，留在场上但以后不能投票；夜里被刀照样出局。"),
    GUARD("守卫", "🛡️", "good", true, "每晚守护一个人不被狼刀，不能连着两晚守同一个人；同守同救也会死。"),
    KNIGHT("骑士", "⚔️", "good", true, "白天发言时可以和一个人决斗（整局一次）：对方是狼就狼出局并进夜晚，是好人就骑士自己出局。"),
    DREAMER("摄梦人", "💤", "good", true, "每晚让一个人梦游，他当晚不会被狼刀死；连着两晚选同一个人他会死；摄梦人夜里死了，梦游的人一起死。"),
    MERCHANT("奇迹商人", "🏪", "good", true, "整局一次：夜里给一个人查验、护盾或毒药里的一样，他当晚就能用。"),
    /**
     * Its "third" faction makes wolf and canExplode false and keeps it out of the good count.
     */
    THIEF("盗贼", "🃏", "third", desc = "第一夜盲选一个人，复制他的身份和阵营（看不到别人身份）；不选就当平民。"),
    VILLAGER("平民", "👤", "good", desc = "没有技能，靠发言和投票找狼。");

    val wolf get() = faction == "wolf"
    val canExplode get() = wolf          // 只有狼人能自爆
    /**
     * Matches only these two constants, whose descriptions both allow shooting someone when they
     * leave the game.
     */
    val gunner get() = this == HUNTER || this == WOLF_KING
}
