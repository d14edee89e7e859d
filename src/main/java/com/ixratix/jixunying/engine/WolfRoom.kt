/*
 * Connects the engine to a werewolf game. startWolf validates the command, deals roles, builds the
 * seats and a WolfGame, and launches it on the engine scope, while WolfRoom keeps the one current
 * WolfRun and a JSON file of experience for each member. The game calls back through WolfBrainImpl
 * and WolfGateImpl, which reach the run through a shared Ref. A step waiting on a person parks a
 * CompletableDeferred in run.asks via wolfWait until wolfAnswer completes it. pushWolf republishes
 * the run to UI state after each change.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.wolf.WolfGame
import com.ixratix.jixunying.engine.wolf.WolfRules
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfGameRecord
import com.ixratix.jixunying.model.WolfLive
import com.ixratix.jixunying.model.WolfPresets
import com.ixratix.jixunying.model.WolfSeat
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/** 狼人杀房间：当前这一局、各成员攒下的经验。Engine 持有一个：`val wolfRoom = WolfRoom(this)`。 */
class WolfRoom(private val engine: Engine) {
    /**
     * Null before the first game. startWolf replaces it only when the previous run is over. It is
     * read both from game callbacks (through pushWolf) and from command handlers, so it is
     * volatile.
     */
    @Volatile var run: Engine.WolfRun? = null
    private val expFile by lazy { File(engine.root, "wolf-exp.json") }
    /**
     * Describes the file's shape: member id mapped to a list of experience strings.
     */
    private val expJson = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

    /** 成员 id → 以前复盘攒下的经验（新的在后） */
    @Synchronized
    fun exp(): Map<String, List<String>> =
        runCatching { appJson.decodeFromString(expJson, expFile.readText()) }.getOrDefault(emptyMap())

    /**
     * Rewrites the whole file under the same lock as exp(), so two saves cannot interleave and
     * drop each other's entries. An empty map returns before touching the file.
     */
    @Synchronized
    fun saveExp(add: Map<String, String>) {
        if (add.isEmpty()) return
        val all = exp().toMutableMap()
        // Appends each new entry after that member's older ones and keeps only the newest MAX_EXP;
        // with five stored and one added, the oldest is dropped. A missing or unreadable file
        // starts from an empty map because exp() falls back to emptyMap().
        add.forEach { (id, e) -> all[id] = ((all[id] ?: emptyList()) + e).takeLast(MAX_EXP) }
        expFile.writeText(appJson.encodeToString(expJson, all))
    }

    companion object {
        const val MAX_EXP = 5
    }
}

internal fun Engine.saveWolfExp(mine: Map<String, String>) = wolfRoom.saveExp(mine)

/** 把当前这一局推给界面。 */
internal fun Engine.pushWolf() {
    // Nothing is published until there is a run whose game exists.
    val run = wolfRoom.run ?: return
    val game = run.game ?: return
    // The asks list is copied under its own lock because wolfWait adds and removes entries from
    // other threads. The copy is then sorted by WolfAskSeatComparator.
    val live = WolfLive(
        record = game.record,
        asks = synchronized(run.asks) { run.asks.map { it.first } }.sortedWith(WolfAskSeatComparator()),
        thinking = run.thinking.sorted(),
        over = run.over,
        paused = run.paused.value,
        stepMode = run.stepMode.value,
        reviewing = run.reviewing,
    )
    updateState { it.copy(wolf = live) }
}

/** 把一步交给真人（或等"下一步"），等界面回答。 */
internal suspend fun Engine.wolfWait(run: Engine.WolfRun, ask: WolfAsk): String {
    // A blank ask id gets a fresh one so that wolfAnswer can find the entry; the deferred is what
    // the UI's answer completes.
    val item = ask.copy(id = ask.id.ifEmpty { newId() }) to CompletableDeferred<String>()
    synchronized(run.asks) { run.asks.add(item) }
    pushWolf()
    // Removal and the UI refresh happen in finally, so a cancelled wait also takes its prompt off
    // the screen.
    try {
        return item.second.await()
    } finally {
        synchronized(run.asks) { run.asks.remove(item) }
        pushWolf()
    }
}

/** 让一个 AI 座位回答一段提示；onPartial 边收边给到目前为止的全文。 */
internal suspend fun Engine.wolfCall(seat: WolfSeat, system: String, user: String, onPartial: (String) -> Unit = {}): String {
    // Throws, naming the seat, when its member or provider no longer exists.
    val m = state.member(seat.memberId) ?: error("${seat.no}号 的 AI 成员不在了")
    val p = state.provider(m.providerId) ?: error("${seat.no}号 ${seat.name} 用的模型服务不在了")
    val acc = StringBuilder()
    // Runs on the IO dispatcher tagged as wolf usage. Each non-empty streamed delta is appended,
    // and the whole text so far goes to onPartial.
    val r = withContext(Dispatchers.IO + UsageTag(cat = "wolf")) {
        // The seat's model id wins over the member's when it is not blank.
        llm.chat(p, seat.modelId.ifBlank { m.modelId },
            listOf(buildJsonObject { put("role", "system"); put("content", system) }, buildJsonObject { put("role", "user"); put("content", user) }),
            m.temperature, null) { delta, _ ->
            if (delta.isNotEmpty()) { acc.append(delta); onPartial(acc.toString()) }
        }
    }
    return r.content
}

/** 开一局：发牌、排座位，在后台跑到分出胜负。 */
internal fun Engine.startWolf(c: Command.WolfStart): CommandResult {
    // Refuses while the previous run is not over; a finished run is simply replaced.
    wolfRoom.run?.let { if (!it.over) return CommandResult(false, "上一局还没结束，先停掉它") }
    val warn = WolfPresets.warnings(c.roles)
    if (warn.isNotEmpty()) return CommandResult(false, warn.joinToString("；"))
    if (c.picks.size != c.roles.size) return CommandResult(false, "座位数（${c.picks.size}）和身份数（${c.roles.size}）对不上")
    // Seats that chose a role become a map from 1-based seat number to role; if only the third
    // pick set a role, the map is {3=role}. Any exception from deal is reported as a mismatch.
    val fixed = c.picks.withIndex().mapNotNull { (i, p) -> p.role?.let { i + 1 to it } }.toMap()
    val roles = runCatching { WolfRules.deal(c.roles, Random.Default, fixed) }.getOrElse { return CommandResult(false, "指定的身份和这局的牌对不上") }
    val seats = c.picks.mapIndexed { i, p ->
        val m = state.member(p.memberId)
        // An unresolvable member id aborts the start. A blank id makes the seat human, named by
        // humanName or a default.
        if (p.memberId.isNotBlank() && m == null) return CommandResult(false, "${i + 1}号 选的 AI 成员不在了")
        WolfSeat(
            no = i + 1, role = roles[i], memberId = p.memberId, human = m == null,
            name = m?.name ?: p.humanName.ifBlank { "真人" }, modelLabel = m?.modelId.orEmpty(), modelId = m?.modelId.orEmpty(),
        )
    }
    val rec = WolfGameRecord(id = newId(), seats = seats, roles = c.roles, setupName = c.presetName, startedAt = now())
    // Experience is loaded once per game. known prefixes a member's saved lines with a header, and
    // seats with nothing saved get an empty list.
    val exp = if (c.useExp) wolfRoom.exp() else emptyMap()
    // The brain and gate need the run, and the run needs the game, so they share this holder,
    // which is filled before the game is launched.
    val runRef = Ref.ObjectRef<Engine.WolfRun?>()
    val game = WolfGame(
        rec, WolfBrainImpl(this, runRef), WolfGateImpl(runRef, this), this::now, c.judge,
        known = { s -> exp[s.memberId]?.let { listOf("你以前玩狼人杀攒下的经验（参考，别照搬）：") + it } ?: emptyList() },
        onChange = { pushWolf() },
    )
    val run = Engine.WolfRun(game)
    run.stepMode.value = c.stepMode
    // Set before the job launches so that the brain and gate find the run once the game is
    // running.
    runRef.element = run
    wolfRoom.run = run
    @Suppress("UNCHECKED_CAST")
    run.job = scope.launch { runWolfGame(game, runRef as Ref.ObjectRef<Engine.WolfRun>) }
    pushWolf()
    // The new record id is returned to the caller.
    return CommandResult(true, data = rec.id)
}

/** 真人回答一步（或"下一步"）；答案随 ask 的种类：座位号、发言、save、skip、retry…… */
internal fun Engine.wolfAnswer(askId: String, answer: String): CommandResult {
    val run = wolfRoom.run ?: return CommandResult(false, "没有进行中的对局")
    // An id no longer in asks means the step has already resolved or was cancelled.
    val d = synchronized(run.asks) { run.asks.firstOrNull { it.first.id == askId }?.second } ?: return CommandResult(false, "这一步已经过去了")
    // Completing the deferred resumes the matching wolfWait.
    d.complete(answer)
    return CommandResult(true)
}

/**
 * Both flags are overwritten together, so a caller that only pauses must pass the current
 * stepMode.
 */
internal fun Engine.wolfPause(paused: Boolean, stepMode: Boolean): CommandResult {
    val run = wolfRoom.run ?: return CommandResult(false, "没有进行中的对局")
    run.paused.value = paused
    run.stepMode.value = stepMode
    pushWolf()
    return CommandResult(true)
}

internal fun Engine.wolfStop(): CommandResult {
    val run = wolfRoom.run ?: return CommandResult(false, "没有进行中的对局")
    // Only cancels the job; it returns success even when there is no job.
    run.job?.cancel()
    return CommandResult(true)
}
