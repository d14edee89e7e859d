/*
 * Referees one werewolf game. Each round is a night of role actions in a fixed order followed by a
 * day of speeches and a vote, until WolfRules.winner names a side or MAX_DAYS is reached. Every
 * question goes through answer, which builds prompts from the current record and asks the brain
 * for AI and human seats alike. Replies are parsed by target and WolfParse, falling back to zero
 * or a random seat. Every change goes through edit, which swaps the immutable record under a lock
 * and calls onChange. Private fields hold per-game resources such as the potions and the guard's
 * last target. gate.before is awaited before each phase and each speaking turn.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfEvent
import com.ixratix.jixunying.model.WolfGameRecord
import com.ixratix.jixunying.model.WolfNote
import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfSeat
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * 一局狼人杀的法官：座位和身份发好以后，夜晚、白天轮流推进，向各座位（AI 或真人，都经 [brain]）要动作，
 * 结算死亡和技能，直到 [WolfRules.winner] 分出胜负。每一步前先过 [gate]（暂停 / 单步），记录一变就 [onChange]。
 */
class WolfGame(
    start: WolfGameRecord,
    private val brain: WolfBrain,
    private val gate: WolfGate,
    private val now: () -> Long,
    /** 开了就在发言前、投票前让每个 AI 说出心里最可疑的是谁（记成 judge 笔记，算指标用） */
    private val judge: Boolean = false,
    /** 给某个座位额外看的几句话（比如以前的经验） */
    private val known: (WolfSeat) -> List<String> = { emptyList() },
    private val rng: Random = Random.Default,
    private val onChange: () -> Unit = {},
) {
    // Replaced whole by edit and never changed in place. It is volatile so that readers on other
    // threads see the latest copy.
    @Volatile
    var record: WolfGameRecord = start
        private set

    // Becomes 1 on the first night. It also drives the speaking order and the roles that act only
    // on night one.
    private var day = 0
    // Source of fallback ask ids such as ask1 and ask2.
    private val asked = java.util.concurrent.atomic.AtomicInteger()
    // Each potion is single-use for the whole game; once both are false, witch returns at once.
    private var antidote = true
    private var poison = true
    // Excluded from tonight's choices. An empty guard sets it to 0, which frees every seat next
    // night.
    private var lastGuard = 0
    // Last night's dream target; dreaming the same seat two nights running kills it.
    private var lastDream = 0
    // Seat charmed on night one, or 0; kill takes it down with the beauty wolf.
    private var charmed = 0
    private var merchantUsed = false
    private var knightUsed = false

    /** 跑完整局，返回最后的记录（带胜负、指标）。 */
    suspend fun run(): WolfGameRecord {
        // Keeps a preset start time, otherwise stamps now.
        edit { it.copy(startedAt = if (it.startedAt > 0) it.startedAt else now(), phase = "night") }
        try {
            // Each pass is one night then one day, and either half can end the game.
            while (record.winner.isBlank() && day < MAX_DAYS) {
                day++
                edit { it.copy(day = day, phase = "night") }
                night()
                if (ended()) break
                edit { it.copy(phase = "day") }
                daytime()
                if (ended()) break
            }
            if (record.winner.isBlank()) edit { it.copy(endReason = "打了 $MAX_DAYS 天还没分出胜负，这局作罢") }
        } catch (c: CancellationException) {
            edit { it.copy(error = "这局被停了") }
            throw c
        } catch (e: Throwable) {
            edit { it.copy(error = (e.message ?: e.toString()).take(300)) }
        } finally {
            // Runs on every exit path, so even a stopped or failed game gets phase over, an end
            // time and metrics.
            edit { it.copy(phase = "over", endedAt = now(), metrics = WolfMetrics.of(it), firstDivergence = WolfMetrics.firstDivergence(it)) }
        }
        return record
    }

    /** 终局复盘：每个 AI 座位看着全部记录说一段经验。返回（座位号, 经验）。 */
    suspend fun review(): List<Pair<Int, String>> {
        val log = WolfPrompts.fullLog(record)
        val ask = "这局结束了：${record.endReason}。下面是整局的完整记录（所有人的身份和夜里的动作都公开了）：\n$log\n\n" +
            "请复盘你自己这局：哪里判断对了、哪里错了，下次遇到类似局面该怎么做。写成几条简短的经验，放在 <发言>…</发言> 里。"
        val out = mutableListOf<Pair<Int, String>>()
        // Only AI seats review. An empty reply is dropped; each kept text is logged as a review
        // event and returned with its seat number.
        for (s in record.seats.filter { !it.human }) {
            val raw = answer(s, false, ask, WolfAsk(kind = "review", what = "${s.no}号 复盘"))
            // Prefers the spoken section and falls back to the whole cleaned reply.
            val text = WolfParse.speech(raw).second.ifBlank { WolfParse.clean(raw).trim() }
            if (text.isBlank()) continue
            event("review", s.no, 0, text, night = false)
            out += s.no to text
        }
        return out
    }

    // ───────── 夜晚 ─────────

    private suspend fun night() {
        gate.before("第${day}夜")
        host("天黑请闭眼。", night = true)
        // Order matters. The thief copies first on night one; guard, dreamer and merchant commit
        // before the wolves choose; the witch learns the kill only afterwards. All deaths are
        // applied together at dawn.
        if (day == 1) thief()
        val guarded = guard()
        val dreamed = dream()
        val gift = merchant()
        val killed = wolves()
        if (day == 1) charm()
        val (saved, poisoned) = witch(killed)
        seer()
        // 天亮一起结算
        val dead = linkedMapOf<Int, String>()
        if (killed != 0) {
            // Guard and antidote cancel out (XOR): either one alone on the victim blocks the kill,
            // but both together let it through. A dream or a merchant shield on the victim also
            // blocks it.
            val blocked = (guarded == killed) != saved || dreamed == killed || (gift?.second == "shield" && gift.first == killed)
            if (!blocked) dead[killed] = "wolf"
        }
        // Poison overwrites a wolf kill on the same seat, which decides whether a hunter may
        // shoot. Later causes only add seats not already listed.
        if (poisoned != 0) dead[poisoned] = "poison"
        gift?.third?.takeIf { it != 0 }?.let { dead.putIfAbsent(it, "poison") }
        // A second consecutive dream on the same seat kills it.
        if (dreamed != 0 && dreamed == lastDream && day > 1) dead.putIfAbsent(dreamed, "dream")
        // Updated after the check, so that the comparison sees last night's target.
        lastDream = dreamed
        val dreamer = seatsOf(WolfRole.DREAMER).firstOrNull()
        // If the dreamer dies tonight, the seat they dreamed on dies with them.
        if (dreamer != null && dreamer.no in dead && dreamed != 0) dead.putIfAbsent(dreamed, "dream")
        gate.before("第${day}天 天亮")
        edit { it.copy(phase = "day") }
        // Announced in seat order. kill may add charmed seats, and afterDeath runs for each seat,
        // with last words only after night one.
        val order = dead.keys.sorted()
        host(if (order.isEmpty()) "天亮了，昨晚是平安夜。" else "天亮了，昨晚 ${order.joinToString("、") { "${it}号" }} 出局。", night = false)
        order.flatMap { kill(it, dead.getValue(it)) }.forEach { afterDeath(it, lastWords = day == 1) }
    }

    private suspend fun thief() {
        val t = seatsOf(WolfRole.THIEF).firstOrNull() ?: return
        val others = alive().filter { it.no != t.no }.map { it.no }
        // Choosing 0 leaves the thief a villager.
        val pick = pickTarget(t, true, "你是盗贼。第一夜盲选一个人，复制他的身份和阵营；不选就当平民。", others, true, "盗贼：复制谁？")
        val role = if (pick == 0) WolfRole.VILLAGER else seat(pick).role
        // origRole keeps THIEF so the record shows where the new role came from.
        setSeat(t.no) { it.copy(role = role, origRole = WolfRole.THIEF) }
        act(t.no, pick, "盗贼 ${t.no}号 " + (if (pick == 0) "没选人，当平民" else "复制了 ${pick}号，现在是${role.label}"))
    }

    private suspend fun guard(): Int {
        val g = seatsOf(WolfRole.GUARD).firstOrNull() ?: return 0
        val allowed = alive().map { it.no }.filter { it != lastGuard }
        val pick = pickTarget(g, true, "你是守卫。今晚守护谁？不能连着两晚守同一个人${if (lastGuard != 0) "（昨晚守的是 ${lastGuard}号）" else ""}；可以空守（0）。", allowed, true, "守卫：今晚守谁？")
        lastGuard = pick
        act(g.no, pick, if (pick == 0) "守卫 ${g.no}号 空守" else "守卫 ${g.no}号 守护 ${pick}号")
        return pick
    }

    private suspend fun dream(): Int {
        val d = seatsOf(WolfRole.DREAMER).firstOrNull() ?: return 0
        // The dreamer cannot choose themself and cannot skip; an invalid reply becomes a random
        // allowed seat via target.
        val allowed = alive().map { it.no }.filter { it != d.no }
        val pick = pickTarget(d, true, "你是摄梦人。今晚让谁梦游？他今晚不会被狼刀死；连着两晚选同一个人他会死${if (lastDream != 0) "（昨晚是 ${lastDream}号）" else ""}。", allowed, false, "摄梦人：今晚让谁梦游？")
        act(d.no, pick, "摄梦人 ${d.no}号 让 ${pick}号 梦游")
        return pick
    }

    /** 奇迹商人（整局一次）：返回（收到的人, 物品, 他毒的人）。 */
    private suspend fun merchant(): Triple<Int, String, Int>? {
        val m = seatsOf(WolfRole.MERCHANT).firstOrNull() ?: return null
        // Once merchantUsed is set, later nights skip the merchant; a 0 target leaves the item
        // unused.
        if (merchantUsed) return null
        val allowed = alive().map { it.no }.filter { it != m.no }
        val raw = answer(m, true, "你是奇迹商人（整局一次）。今晚要不要把查验、护盾或毒药里的一样给一个人？不给就回 target 0。" +
            "先在 <想法>…</想法> 里想，再只回一个 JSON：{\"target\": 座位号, \"item\": \"check\" | \"shield\" | \"poison\"}",
            WolfAsk(kind = "merchant", what = "奇迹商人：给谁什么？", text = "回「座位号 查验/护盾/毒药」，不给回 0", allowed = allowed, allowZero = true,
                options = listOf("check", "shield", "poison")))
        val to = target(raw, allowed, true)
        if (to == 0) return null
        val obj = WolfParse.split(raw).second
        // Without a JSON item, the raw text is searched for poison words, then shield words;
        // anything else counts as check.
        val item = (obj?.get("item") as? JsonPrimitive)?.content ?: when {
            "毒" in raw || "poison" in raw -> "poison"; "盾" in raw || "shield" in raw -> "shield"; else -> "check"
        }
        merchantUsed = true
        val label = mapOf("check" to "查验", "shield" to "护盾", "poison" to "毒药")[item] ?: "查验"
        act(m.no, to, "奇迹商人 ${m.no}号 把$label 给了 ${to}号", listOf(m.no, to))
        val r = seat(to)
        var poisoned = 0
        // The recipient uses the item tonight. A check result is visible only to them, and a
        // poison target is returned for the dawn tally.
        when (item) {
            "check" -> {
                val c = pickTarget(r, true, "奇迹商人给了你一次查验：今晚查谁？", alive().map { it.no }.filter { it != to }, false, "查验谁？")
                event("seerResult", to, c, "${c}号 是${if (seat(c).role.wolf) "狼人" else "好人"}", listOf(to), night = true)
            }
            "poison" -> poisoned = pickTarget(r, true, "奇迹商人给了你一瓶毒药：今晚毒谁？不用回 0。", alive().map { it.no }.filter { it != to }, true, "毒谁？")
        }
        return Triple(to, item, poisoned)
    }

    private suspend fun wolves(): Int {
        val pack = alive().filter { it.role.wolf }
        if (pack.isEmpty()) return 0
        // Dead wolves stay in team, so they still see the pack's night events.
        val team = record.seats.filter { it.role.wolf }.map { it.no }
        val allowed = alive().map { it.no }
        val picks = mutableListOf<Int>()
        // Wolves choose one after another, and each is told the teammates' earlier picks.
        for (w in pack) {
            val said = picks.joinToString("、") { if (it == 0) "空刀" else "${it}号" }
            val pick = pickTarget(w, true, "你是狼人。和狼队一起决定今晚刀谁${if (picks.isNotEmpty()) "（队友已经选了：$said）" else ""}；可以空刀（0）。", allowed, true, "狼人：今晚刀谁？")
            picks += pick
            event("wolfTalk", w.no, pick, "${w.no}号 想刀 ${if (pick == 0) "没人（空刀）" else "${pick}号"}", team, night = true)
        }
        // 票最多的那个；平了取先提出来的
        val tally = picks.filter { it != 0 }.groupingBy { it }.eachCount()
        // Picks [0, 0] leave no tally, so the pack makes an empty kill and 0 is returned.
        val max = tally.values.maxOrNull() ?: return 0.also { act(0, 0, "狼队今晚空刀", team) }
        // Ties go to the seat named first: picks [5, 3, 3, 5] give 2 each, and the first pick with
        // the maximum is 5.
        val k = picks.first { tally[it] == max }
        act(0, k, "狼队今晚刀了 ${k}号", team)
        return k
    }

    private suspend fun charm() {
        val b = alive().firstOrNull { it.role == WolfRole.BEAUTY_WOLF } ?: return
        // Only non-wolves can be charmed. With none alive, pickTarget returns 0 and no one is
        // linked.
        val allowed = alive().filter { !it.role.wolf }.map { it.no }
        charmed = pickTarget(b, true, "你是狼美人。第一夜魅惑一个好人：你出局时他会一起出局。", allowed, false, "狼美人：魅惑谁？")
        act(b.no, charmed, "狼美人 ${b.no}号 魅惑了 ${charmed}号", record.seats.filter { it.role.wolf }.map { it.no })
    }

    /** 女巫：返回（救了没有, 毒了谁）。一晚最多用一瓶，不能救自己。 */
    private suspend fun witch(killed: Int): Pair<Boolean, Int> {
        val w = seatsOf(WolfRole.WITCH).firstOrNull() ?: return false to 0
        if (!antidote && !poison) return false to 0
        // The kill is revealed to the witch only while the antidote remains.
        if (antidote) event("witchInfo", 0, killed, if (killed == 0) "今晚没人被刀" else "今晚 ${killed}号 被刀了", listOf(w.no), night = true)
        // No save when nothing was killed or the witch is the victim, and poison never targets
        // herself.
        val canSave = antidote && killed != 0 && killed != w.no
        val poisonable = if (poison) alive().map { it.no }.filter { it != w.no } else emptyList()
        val raw = answer(w, true, "你是女巫。解药${if (antidote) "还在" else "用过了"}，毒药${if (poison) "还在" else "用过了"}；一晚最多用一瓶，不能救自己。" +
            "先在 <想法>…</想法> 里想，再只回一个 JSON：{\"save\": true 或 false, \"poison\": 要毒的座位号，不毒写 0}",
            WolfAsk(kind = "witch", what = "女巫：${if (killed == 0) "今晚没人被刀" else "今晚 ${killed}号 被刀"}", text = "回 save 救人，回座位号毒人，回 0 什么都不做",
                allowed = poisonable, allowZero = true, canSave = canSave, poisonable = poisonable))
        val obj = WolfParse.split(raw).second
        // The JSON save flag counts only when canSave; a human may type just "save" instead. A
        // save returns at once, so there is no poison that night.
        val save = canSave && ((obj?.get("save") as? JsonPrimitive)?.booleanOrNull ?: (obj == null && raw.trim().equals("save", true)))
        if (save) {
            antidote = false
            act(w.no, killed, "女巫 ${w.no}号 用解药救了 ${killed}号", listOf(w.no))
            return true to 0
        }
        // Poison comes from JSON or a bare typed number. Numbers outside poisonable are ignored,
        // so a spent poison does nothing.
        val p = if (obj != null) (obj["poison"] as? JsonPrimitive)?.intOrNull ?: 0 else raw.trim().toIntOrNull() ?: 0
        if (p != 0 && p in poisonable) {
            poison = false
            act(w.no, p, "女巫 ${w.no}号 毒了 ${p}号", listOf(w.no))
            return false to p
        }
        return false to 0
    }

    private suspend fun seer() {
        val s = seatsOf(WolfRole.SEER).firstOrNull() ?: return
        // The seer must choose someone other than themself, and only they see the result.
        val pick = pickTarget(s, true, "你是预言家。今晚查验谁？", alive().map { it.no }.filter { it != s.no }, false, "预言家：查验谁？")
        if (pick == 0) return
        event("seerResult", s.no, pick, "${pick}号 是${if (seat(pick).role.wolf) "狼人" else "好人"}", listOf(s.no), night = true)
    }

    // ───────── 白天 ─────────

    private suspend fun daytime() {
        if (judge) judgeAll("beforeSpeech")
        val living = alive()
        // Rotates the speaking order by day among living seats: with 5 alive on day 3, start is 2,
        // so the third living seat speaks first and the first two speak last.
        val start = (day - 1) % living.size
        for (s in living.drop(start) + living.take(start)) {
            // Re-checks the current record because an earlier speaker's skill may have killed this
            // seat.
            if (!seat(s.no).alive) continue
            gate.before("${s.no}号 发言")
            // A skill that ends the day skips the vote and goes straight to night.
            if (speak(s, "speech")) {
                if (!ended()) host("白天结束，直接进入黑夜。", night = false)
                return
            }
            if (ended()) return
        }
        if (judge) judgeAll("beforeVote")
        gate.before("第${day}天 投票")
        // Revealed idiots and seats that cannot vote still appear as candidates. A null result (no
        // votes, or a second tie) ends the day with no death.
        val out = vote(alive().filter { it.canVote && !it.revealed }, alive().map { it.no }, "") ?: return
        val s = seat(out)
        // The first vote against an unrevealed idiot reveals them and removes their vote instead
        // of killing; a later vote kills normally.
        if (s.role == WolfRole.IDIOT && !s.revealed) {
            setSeat(out) { it.copy(revealed = true, canVote = false) }
            host("${out}号 翻牌：是白痴，免死留在场上，以后不能投票。", night = false)
            return
        }
        die(out, "vote", lastWords = true)
    }

    /** 一次发言（带技能）；返回 true 表示技能把白天直接结束了。 */
    private suspend fun speak(s: WolfSeat, kind: String): Boolean {
        // The skills offered depend on the role; the knight's duel is offered only until it is
        // used.
        val skills = buildList {
            if (s.role.canExplode) add("自爆（自己出局，直接进黑夜）")
            if (s.role == WolfRole.WHITE_WOLF) add("自爆并带走一个人（<技能>带走 座位号</技能>）")
            if (s.role == WolfRole.KNIGHT && !knightUsed) add("和一个人决斗（<技能>决斗 座位号</技能>，整局一次）")
        }
        val head = if (kind == "pk") "你和别人平票了，做 PK 发言，争取别被投出去。" else "轮到你发言了。"
        val can = if (skills.isNotEmpty()) "要用技能就另外写 <技能>…</技能>：可以${skills.joinToString("；")}。" else ""
        val ask = "$head 先在 <想法>…</想法> 里想清楚，再把要对大家说的话放在 <发言>…</发言> 里。$can"
        val raw = answer(s, false, ask, WolfAsk(kind = kind, what = "${s.no}号 ${if (kind == "pk") "PK 发言" else "发言"}", text = head + can))
        // A human reply is taken whole as speech. An AI reply is split into private thought and
        // spoken text, and the thought is saved as a note.
        val (mind, spoken) = if (s.human) "" to raw.trim() else WolfParse.speech(raw)
        if (mind.isNotBlank()) note(WolfNote(day, s.no, "thought", stage = kind, text = mind, at = now()))
        event(kind, s.no, 0, spoken.ifBlank { "（没说话）" }, night = false)
        val (skill, t) = WolfParse.skill(raw)
        // A skill target must be alive and must not be the speaker.
        val valid = t != s.no && alive().any { it.no == t }
        when {
            // A duel kills the target and ends the day if the target is a wolf; otherwise the
            // knight dies and the day goes on.
            skill == "duel" && s.role == WolfRole.KNIGHT && !knightUsed && valid -> {
                knightUsed = true
                val wolf = seat(t).role.wolf
                host("${s.no}号 翻牌是骑士，和 ${t}号 决斗：${t}号 是${if (wolf) "狼人，出局" else "好人，骑士自己出局"}。", night = false)
                die(if (wolf) t else s.no, "duel", lastWords = false)
                return wolf
            }
            // The white wolf's explosion takes the target too, with both deaths handled in one
            // batch and no last words.
            skill == "whiteExplode" && s.role == WolfRole.WHITE_WOLF && valid -> {
                host("${s.no}号 是白狼王，自爆并带走了 ${t}号。", night = false)
                (kill(s.no, "explode") + kill(t, "shot")).forEach { afterDeath(it, false) }
                return true
            }
            (skill == "explode" || skill == "whiteExplode") && s.role.canExplode -> {
                host("${s.no}号 自爆了，是狼人。", night = false)
                die(s.no, "explode", lastWords = false)
                return true
            }
        }
        return false
    }

    /** 所有人同时投票、一起公布；平票的 PK 后再投一次，还平就没人出局。返回出局的座位号。 */
    private suspend fun vote(voters: List<WolfSeat>, candidates: List<Int>, round: String): Int? {
        val ask = "现在${round}投票：在 ${candidates.joinToString("、") { "${it}号" }} 里选一个你要投出局的人，弃票回 0。" +
            "先在 <想法>…</想法> 里想，再只回一个 JSON：{\"target\": 座位号}"
        // All ballots are collected first and only then announced together.
        val ballots = coroutineScope { voteBallots(voters, this@WolfGame, day, ask, "${round}投票：投谁出局？", candidates) }
        for ((v, t) in ballots) {
            if (t == 0) note(WolfNote(day, v, "abstain", stage = "vote", at = now()))
            event("vote", v, t, if (t == 0) "${v}号 弃票" else "${v}号 投 ${t}号", night = false)
        }
        val tally = ballots.filter { it.second != 0 }.groupingBy { it.second }.eachCount()
        // If everyone abstains, the day ends with no death.
        val max = tally.values.maxOrNull() ?: return null.also { host("没有人投票，今天没人出局。", night = false) }
        // Tied leaders are sorted; tally {2=3, 6=3, 4=1} gives top [2, 6] and a PK.
        val top = tally.filterValues { it == max }.keys.sorted()
        if (top.size == 1) {
            host("${top[0]}号 得票最多（$max 票），出局。", night = false)
            return top[0]
        }
        // round is non-empty only on the re-vote, so a second tie returns null instead of
        // recursing again.
        if (round.isNotEmpty()) {
            host("又平票了，今天没人出局。", night = false)
            return null
        }
        host("${top.joinToString("、") { "${it}号" }} 平票（各 $max 票），PK 发言。", night = false)
        for (no in top) {
            gate.before("${no}号 PK 发言")
            if (speak(seat(no), "pk")) return null
            if (ended()) return null
        }
        // Tied seats sit out the re-vote unless no one else can vote, in which case every eligible
        // seat votes; only the tied seats are candidates.
        val again = alive().filter { it.canVote && !it.revealed && it.no !in top }
        return vote(again.ifEmpty { alive().filter { it.canVote && !it.revealed } }, top, "PK 后再")
    }

    private suspend fun judgeAll(stage: String) = coroutineScope {
        val ask = "凭你现在知道的，你觉得谁最可能是狼？先在 <想法>…</想法> 里想，再只回一个 JSON：{\"most\": 座位号, \"confidence\": 0 到 100}"
        // Asks every living AI seat in parallel through brain.ask. Failed calls and non-JSON
        // replies are skipped; each success adds a call and a judge note.
        alive().filter { !it.human }.map { s ->
            async {
                val raw = runCatching { brain.ask(s, WolfPrompts.system(record, s, known(s)), WolfPrompts.user(record, s, day, false, ask)) }.getOrNull() ?: return@async
                edit { it.copy(calls = it.calls + 1) }
                val obj = WolfParse.split(raw).second ?: return@async
                val most = (obj["most"] as? JsonPrimitive)?.intOrNull ?: 0
                note(WolfNote(day, s.no, "judge", stage = stage, most = most,
                    confidence = (obj["confidence"] as? JsonPrimitive)?.intOrNull ?: 0, at = now()))
            }
        }.awaitAll()
    }

    // ───────── 出局与开枪 ─────────

    /** 出局：同时出局的一批先都标好（狼美人带走被魅惑的人），再算胜负、留遗言、开枪。 */
    private suspend fun die(no: Int, reason: String, lastWords: Boolean) = kill(no, reason).forEach { afterDeath(it, lastWords && it == no) }

    // Returns every seat that died in this batch; an already dead seat returns an empty list, so a
    // repeated kill adds nothing.
    private fun kill(no: Int, reason: String): List<Int> {
        val s = seat(no)
        if (!s.alive) return emptyList()
        setSeat(no) { it.copy(alive = false, deathReason = reason, deathDay = day) }
        // Chains only when the beauty wolf dies and her charmed seat is still alive.
        if (s.role != WolfRole.BEAUTY_WOLF || charmed == 0 || !seat(charmed).alive) return listOf(no)
        host("${charmed}号 被狼美人魅惑，跟着出局。", night = false)
        return listOf(no) + kill(charmed, "charm")
    }

    /** 出局以后：没分出胜负才留遗言、开枪（被带走的人也走一遍）。 */
    private suspend fun afterDeath(no: Int, lastWords: Boolean) {
        // Once the game is decided, no one speaks or shoots, even seats later in the same batch.
        if (ended()) return
        val s = seat(no)
        if (lastWords) {
            val raw = answer(s, false, "你出局了，留遗言。先在 <想法>…</想法> 里想，再把遗言放在 <发言>…</发言> 里。",
                WolfAsk(kind = "lastWords", what = "${no}号 留遗言", text = "你出局了，留几句遗言。"))
            event("lastWords", no, 0, (if (s.human) raw.trim() else WolfParse.speech(raw).second).ifBlank { "（没留遗言）" }, night = false)
        }
        // The hunter shoots only after a wolf kill or a vote; the wolf king after anything except
        // poison or self-explosion.
        val canShoot = when (s.role) {
            WolfRole.HUNTER -> s.deathReason == "wolf" || s.deathReason == "vote"
            WolfRole.WOLF_KING -> s.deathReason != "poison" && s.deathReason != "explode"
            else -> false
        }
        if (!canShoot) return
        val t = pickTarget(s, false, "你是${s.role.label}，出局时可以开枪带走一个人；不开枪回 0。", alive().map { it.no }, true, "${s.role.label}：开枪带走谁？")
        if (t != 0) {
            host("${no}号 开枪带走了 ${t}号。", night = false)
            // The shot goes through die, so chains such as a charm or another shooter continue
            // recursively.
            die(t, "shot", lastWords = false)
        }
    }

    /** 分出胜负就记下来。 */
    private fun ended(): Boolean {
        // The winner is written once, and later calls return true without announcing again.
        if (record.winner.isNotBlank()) return true
        val w = WolfRules.winner(record.seats) ?: return false
        edit { it.copy(winner = w.first, endReason = w.second) }
        host("游戏结束：${w.second}。", night = false)
        return true
    }

    // ───────── 问人、记录 ─────────

    /** 问一个座位要一段回答（AI 走模型，真人等界面）。 */
    internal suspend fun answer(s: WolfSeat, night: Boolean, ask: String, step: WolfAsk): String {
        // Re-reads the seat so the prompts use its current role and status rather than the
        // caller's copy.
        val me = seat(s.no)
        val raw = brain.act(me, WolfPrompts.system(record, me, known(me)), WolfPrompts.user(record, me, day, night, ask),
            step.copy(id = step.id.ifEmpty { "ask${asked.incrementAndGet()}" }, seat = s.no, text = step.text.ifEmpty { ask }))
        // Only AI answers count toward calls.
        if (!me.human) edit { it.copy(calls = it.calls + 1) }
        return raw
    }

    private suspend fun pickTarget(s: WolfSeat, night: Boolean, question: String, allowed: List<Int>, zero: Boolean, title: String): Int {
        // With no choices, returns 0 without asking anyone.
        if (allowed.isEmpty()) return 0
        val ask = "$question 可选：${allowed.joinToString("、") { "${it}号" }}。先在 <想法>…</想法> 里想，再只回一个 JSON：{\"target\": 座位号}"
        val raw = answer(s, night, ask, WolfAsk(kind = "target", what = title, text = question, allowed = allowed, allowZero = zero))
        return target(raw, allowed, zero)
    }

    /** 从回答里取座位号：JSON 的 target，或者真人直接回的数字；不合规矩时可弃就弃，不可弃就随机。 */
    internal fun target(raw: String, allowed: List<Int>, zero: Boolean): Int {
        val obj = WolfParse.split(raw).second
        // A non-JSON reply takes the first number after cleaning and removing the thought blocks;
        // "投 4号" with allowed [2, 4] gives 4.
        val n = if (obj != null) (obj["target"] as? JsonPrimitive)?.intOrNull
        else Regex("""\d+""").find(WolfParse.clean(raw).replace(Regex("""<想法>[\s\S]*?</想法>"""), ""))?.value?.toIntOrNull()
        // An answer outside allowed becomes 0 when abstaining is allowed, otherwise a random
        // allowed seat.
        return when {
            n != null && n in allowed -> n
            zero -> 0
            else -> allowed[rng.nextInt(allowed.size)]
        }
    }

    private fun alive() = record.seats.filter { it.alive }
    // Throws NoSuchElementException for a seat number not in the record.
    private fun seat(no: Int) = record.seats.first { it.no == no }
    // Only living holders of the role, so a dead role-holder's action is skipped.
    private fun seatsOf(role: WolfRole) = record.seats.filter { it.alive && it.role == role }

    // Synchronized so that concurrent judge coroutines cannot lose each other's updates; onChange
    // runs inside the lock.
    @Synchronized
    private fun edit(f: (WolfGameRecord) -> WolfGameRecord) { record = f(record); onChange() }
    private fun setSeat(no: Int, f: (WolfSeat) -> WolfSeat) = edit { r -> r.copy(seats = r.seats.map { if (it.no == no) f(it) else it }) }
    private fun note(n: WolfNote) = edit { it.copy(notes = it.notes + n) }
    private fun event(kind: String, actor: Int, target: Int, text: String, visibleTo: List<Int> = emptyList(), night: Boolean) =
        edit { it.copy(events = it.events + WolfEvent(day, night, kind, actor, target, text, visibleTo, now())) }
    private fun host(text: String, night: Boolean) = event("host", 0, 0, text, night = night)
    // Seat 0 is removed from the viewers; if none remain, the list becomes [-1] rather than empty.
    private fun act(actor: Int, target: Int, text: String, visibleTo: List<Int> = listOf(actor)) =
        event("act", actor, target, text, visibleTo.filter { it != 0 }.ifEmpty { listOf(-1) }, night = true)

    companion object {
        // Hard cap on rounds; past it, run ends with an endReason and no winner.
        const val MAX_DAYS = 20
    }
}

/** 一个投票者的一票：（投票者座位号, 投给谁；0 = 弃票）。 */
internal suspend fun voteBallot(s: WolfSeat, game: WolfGame, day: Int, ask: String, human: String, candidates: List<Int>): Pair<Int, Int> {
    // Voters cannot vote for themselves, and an invalid ballot counts as an abstention because
    // zero is allowed.
    val allowed = candidates.filter { it != s.no }
    val raw = game.answer(s, false, ask, WolfAsk(kind = "vote", what = "第${day}天 $human", text = "选一个你要投出局的人，弃票选 0", allowed = allowed, allowZero = true))
    return s.no to game.target(raw, allowed, true)
}
