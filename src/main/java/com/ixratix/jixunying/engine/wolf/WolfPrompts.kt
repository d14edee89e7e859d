/*
 * Builds the prompt text sent to each AI player in the werewolf game. system() sets out the fixed
 * rules, the roles in play, the seat's own role and, for wolves, its teammates. user() filters the
 * event log down to what that seat may see, renders each event through line(), then adds the
 * living seats, revealed seats and the caller's request. An event whose visibleTo is empty is
 * public; otherwise only the listed seat numbers see it.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfEvent
import com.ixratix.jixunying.model.WolfGameRecord
import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfSeat
import com.ixratix.jixunying.model.WolfText

// 给 AI 的提示词。每个角色只看得到自己（和狼人同伴）的信息。
//   system = 身份 + 规则 + 狼队 + 首夜复制；user = 该玩家可见的事件 + 当前状态 + 要它做的事。
//   事件带 visibleTo 列表，空列表表示所有人可见。
object WolfPrompts {
    // 开场系统提示：规则、平票机制、能看到什么、看不到什么。
    fun system(r: WolfGameRecord, me: WolfSeat, known: List<String> = emptyList()): String {
        val nn = r.seats.size
        // A set, so a role that fills several seats still gets its description only once.
        val roles = r.roleList.toSet()
        val sb = StringBuilder()
        sb.append("你在玩一局狼人杀，你是 ${me.no}号。法官是程序。").append('\n').append('\n')
        sb.append("【这局的规则】\n")
        sb.append("- $nn 个人，座位 1～$nn 号。身份：${WolfText.roles(r.roleList)}。").append('\n')
        sb.append("- 胜负：狼人全部出局，好人赢；神职全部出局或平民全部出局，狼人赢（屠边）；活着的狼人数不少于好人数，狼人也赢。").append('\n')
        sb.append("- 夜里：有技能的人按顺序行动，天亮一起结算，只公布谁死了、不公布怎么死的。").append('\n')
        sb.append("- 白天：公布昨晚死讯（只有第一夜死的有遗言）→ 活着的人按顺序各发言一次（每天换起点）→ 所有人同时投票，投完一起公布 → 票最多的出局并留遗言；平票的几个人各 PK 发言一次，其他人在他们里面再投一次，还平就当天没人出局。").append('\n').append('\n')

        sb.append("【这局有的身份】\n")
        // Walks WolfRole.entries rather than roleList, so descriptions come out in enum order,
        // limited to roles present this game.
        WolfRole.entries.forEach { if (it in roles) sb.append("- ${it.label}：${it.desc}").append('\n') }
        sb.append('\n')

        // A non-null origRole marks a seat whose role was copied on the first night, and the note
        // then names both roles.
        sb.append("【你的身份】${me.role.label}").append(me.origRole?.let { "（你本来是${it.label}，第一夜复制成了${me.role.label}）" } ?: "").append('\n')
        sb.append(me.role.desc).append('\n')
        sb.append(WolfText.goal(me.role)).append('\n')
        if (me.role.wolf) {
            // Teammates are matched by seat number to exclude self; dead ones stay listed with a
            // marker, and an empty result prints "没有".
            val mates = r.seats.filter { it.role.wolf && it.no != me.no }
                .joinToString("、") { "${it.no}号" + (if (!it.alive) "（已出局）" else "") }
            sb.append("你的狼队友：${mates.ifEmpty { "没有" }}。").append('\n')
        }
        known.forEach { sb.append(it).append('\n') }
        if (!me.alive) sb.append("你已经出局了。").append('\n')

        sb.append("\n【你看得到的、看不到的】\n")
        sb.append("- 看得到：大家的发言、遗言、投票（投完一起公布），天亮公布的死讯，白天亮出来的技能（开枪、翻牌、自爆、决斗）；记录里标着「只有你知道」「查验结果」「法官告诉你」${if (me.role.wolf) "「狼队」" else ""}的几行，只有你${if (me.role.wolf) "（和狼队友）" else ""}看得到。")
        sb.append('\n')
        sb.append("- 看不到：别人的身份${if (me.role.wolf) "（狼队友除外；好人里谁是神职、谁是平民你不知道）" else ""}，别人自己说的身份可能是假的；夜里别人做了什么；天亮只公布谁死了，不公布怎么死的。")
        sb.append("\n\n别的玩家可能是 AI，也可能是真人，你只知道他们的座位号。按你的身份尽力让自己的阵营赢。")
        return sb.toString()
    }

    private fun line(e: WolfEvent, god: Boolean): String {
        // Day 0 gets no prefix; day 2 with night=true renders "第2夜 ".
        val day = if (e.day == 0) "" else "第${e.day}${if (e.night) "夜" else "天"} "
        // An actor of 0 or below adds no seat prefix.
        val no = if (e.actor > 0) "${e.actor}号" else ""
        return when (e.kind) {
            "review" -> "复盘 $no：${e.text}"
            "speech" -> "${day}${no} 发言：${e.text}"
            "wolfTalk" -> "${day}（狼队）${e.text}"
            "pk" -> "${day}${no} PK 发言：${e.text}"
            // 上帝视角或所有人可见时标为法官记录，否则是只有当事人知道的行动
            "act" -> "${day}${if (god || e.visibleTo.isEmpty()) "（法官记录）" else "（只有你知道）"}${e.text}"
            "host" -> "${day}主持人说：${e.text}"
            "vote" -> "${day}${e.text}"
            "witchInfo" -> "${day}（法官告诉你）${e.text}"
            "seerResult" -> "${day}（查验结果）${e.text}"
            "lastWords" -> "${day}${no} 遗言：${e.text}"
            else -> "${day}${e.text}"
        }
    }

    // 给某个玩家的 user 信息：它能看到的所有事件 + 当前状态 + 这轮要它做的事。
    fun user(r: WolfGameRecord, me: WolfSeat, day: Int, night: Boolean, ask: String): String {
        // With visibleTo [3, 5], only seats 3 and 5 get this event; an empty list lets every seat
        // see it.
        val visible = r.events.filter { it.visibleTo.isEmpty() || me.no in it.visibleTo }
        val log = StringBuilder("【到现在你看得到的记录】\n")
        if (visible.isEmpty()) log.append("（还没有）\n")
        visible.forEach { log.append(line(it, false)).append('\n') }
        val alive = r.seats.filter { it.alive }; val reveal = r.seats.filter { it.revealed }
        val tag = if (night) "夜" else "天"
        log.append("\n【现在】第${day}${tag}。活着的：")
            .append(alive.joinToString("、") { "${it.no}号" })
            .append("。")
        if (reveal.isNotEmpty()) log.append("翻过牌的白痴（不能投票）：")
            .append(reveal.joinToString("、") { "${it.no}号" }).append("。")
        if (!me.alive) log.append("你已经出局。")
        return "$log\n\n$ask"
    }

    /**
     * Drops review events and renders with god=true, so every act shows as a judge record whatever
     * its visibleTo.
     */
    fun fullLog(r: WolfGameRecord) = r.events.filter { it.kind != "review" }.joinToString("\n") { line(it, true) }
}
