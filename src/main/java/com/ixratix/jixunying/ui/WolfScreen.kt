/*
 * Draws the werewolf game page: a header row, then either the lobby where roles, seats and options
 * are chosen, or the live game view. Everything reads one AppState collected from c.backend.store,
 * and every game action goes back as a Command through c.run, so the screen keeps no game rules of
 * its own. The game view turns the record's events and notes into timeline lines with wolfLines,
 * renders them with WolfLineRow, and shows a WolfAskCard for each pending ask. Which seat's
 * secrets are on screen is local state keyed by the record id.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.WolfAsk
import com.ixratix.jixunying.model.WolfEvent
import com.ixratix.jixunying.model.WolfLive
import com.ixratix.jixunying.model.WolfPresets
import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfSeatPick
import com.ixratix.jixunying.model.WolfText
import kotlinx.coroutines.launch

/** 狼人杀：没开局（或看完上一局）时是摆桌子，开了局是座位、时间线和轮到你时的操作。 */
@Composable
fun WolfScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    // Collected as Compose state, so every store update recomposes the header, the lobby and the
    // game view from the same snapshot.
    val st by c.backend.store.state.collectAsState()
    val live = st.wolf
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!wide) IconButton(onMenu, content = menuIcon)
            Text("狼人杀", Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
            // Pause and stop are offered only while a game is running; a finished game has nothing
            // to pause.
            if (live != null && !live.over) {
                // Sends the flipped paused flag and passes the current stepMode through unchanged.
                TextButton({ c.run(Command.WolfPause(!live.paused, live.stepMode)) }) { Text(if (live.paused) "接着玩" else "暂停") }
                TextButton({ c.run(Command.WolfStop) }, content = stopText)
            }
        }
        // The lobby shows when there is no game, or when a finished game is no longer kept on
        // screen; the play-again button sets wolfShowLast to false, which lands here.
        if (live == null || (live.over && !c.wolfShowLast)) WolfLobby(c, st) else WolfGameView(c, st, live)
    }
}

/**
 * Keeps the lobby's choices in remembered local state and only sends them out when the start
 * button is pressed; leaving the lobby drops them.
 */
@Composable
private fun WolfLobby(c: AppController, st: AppState) {
    // Starts from the second entry of WolfPresets.all; its name decides which pill is highlighted.
    val preset = WolfPresets.all[1]
    // The role list sets the seat count; every edit below calls fitSeats afterwards so picks stays
    // the same length as roles.
    var roles by remember { mutableStateOf(preset.list) }
    val presetName = remember { mutableStateOf(preset.name) }
    // host means the user only watches; it also decides whether seat 1 defaults to the user when
    // seats are made.
    val host = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(false) }
    val judge = remember { mutableStateOf(true) }
    val useExp = remember { mutableStateOf(true) }
    // busy blocks a second start while one is in flight; error holds the text shown above the
    // start button.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // One pick per seat in seat order: index i is seat i + 1.
    val picks = remember { mutableStateListOf<WolfSeatPick>() }
    // 座位数跟着身份数走：新座位按顺序轮着排 AI 成员，1 号默认是你（只看不玩时不排真人）。
    fun fitSeats() {
        // Trims from the end, so shrinking keeps the earlier seats' choices.
        while (picks.size > roles.size) picks.removeAt(picks.lastIndex)
        while (picks.size < roles.size) {
            val i = picks.size
            // Reads as (first seat and not watching) or no members: seat 1 goes to the user unless
            // host is set, and with no AI members every new seat is human. Otherwise members are
            // dealt by i % size, e.g. with 3 members and host off, seats 2 to 5 get members 1, 2,
            // 0, 1.
            picks += if (i == 0 && !host.value || st.members.isEmpty()) WolfSeatPick(humanName = "我")
                else WolfSeatPick(memberId = st.members[i % st.members.size].id)
        }
    }
    // Runs fitSeats once on first composition to fill the seats; remember keeps it from running
    // again on later recompositions.
    remember { fitSeats() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Column(Modifier.widthIn(max = 860.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionCard {
                FieldLabel("挑一套配置", "人数和身份可以再加减")
                FlowRowCompat {
                    // Picking a preset replaces the whole role list and reseats to its size.
                    WolfPresets.all.forEach { p ->
                        Pill("${p.name} · ${p.players} 人", if (p.name == presetName.value) MaterialTheme.colorScheme.primary else Ext.c.subtle) {
                            roles = p.list; presetName.value = p.name; fitSeats()
                        }
                    }
                }
                // One row per role in enum order, with its count in the current list.
                WolfRole.entries.forEach { r ->
                    val n = roles.count { it == r }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${r.icon} ${r.label}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // List minus an element drops only its first occurrence, so this removes
                        // one copy; the preset name is cleared because the list no longer matches
                        // a preset.
                        TextButton({ if (n > 0) { roles = roles - r; presetName.value = ""; fitSeats() } }, enabled = n > 0, content = minusText)
                        Text("$n", Modifier.width(24.dp), style = MaterialTheme.typography.bodyMedium)
                        // Sorting by ordinal keeps copies of a role next to each other in enum
                        // order, whichever button was pressed.
                        TextButton({ roles = (roles + r).sortedBy { it.ordinal }; presetName.value = ""; fitSeats() }, content = plusText)
                    }
                }
                Text("本局：" + WolfText.roles(roles), color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
                // Any warning also keeps the start button disabled, since it requires an empty
                // warning list.
                WolfPresets.warnings(roles).forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            SectionCard {
                FieldLabel("谁坐哪儿", "每个座位挑一位 AI 成员，或者你自己上")
                // Seat labels count from 1 while picks count from 0.
                picks.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}号", Modifier.width(44.dp), style = MaterialTheme.typography.bodyMedium)
                        // A blank memberId means a human seat; a member id that no longer resolves
                        // in st.members shows a placeholder instead of failing.
                        SelectBox(if (p.memberId.isBlank()) "🙋 真人：${p.humanName.ifBlank { "真人" }}" else st.member(p.memberId)?.name ?: "这位成员不在了", Modifier.weight(1f)) { close ->
                            DropdownMenuItem(realPersonText, { picks[i] = WolfSeatPick(humanName = if (i == 0) "我" else "${i + 1}号玩家"); close() })
                            // Random can pick a member already seated elsewhere; nothing here
                            // keeps members unique.
                            if (st.members.isNotEmpty()) DropdownMenuItem(randomText, { picks[i] = WolfSeatPick(memberId = st.members.random().id); close() })
                            st.members.forEach { m -> DropdownMenuItem({ Text(m.name) }, { picks[i] = WolfSeatPick(memberId = m.id); close() }) }
                        }
                    }
                }
            }
            SectionCard {
                CheckRow(host, "我只看不玩（能看到所有人的身份）")
                // Step mode is only offered while watching.
                if (host.value) CheckRow(step, "一步一停：每一步等我点「下一步」")
                CheckRow(judge, "每天让 AI 猜一猜谁是狼（复盘时看谁猜得准）")
                CheckRow(useExp, "带上以前复盘攒下的经验")
            }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // busy goes true before the launch so a double tap cannot start two games; the
            // MutableState holders themselves, not their values, are handed to wolfLobbyStart
            // along with the live picks list.
            Button({ busy.value = true; error.value = ""; c.scope.launch { wolfLobbyStart(c, roles, picks, presetName, host, step, judge, useExp, busy, error) } },
                enabled = !busy.value && WolfPresets.warnings(roles).isEmpty(), content = startRoundText)
        }
    }
}

/**
 * Binds a checkbox two-way to a MutableState owned by the caller.
 */
@Composable
private fun CheckRow(v: MutableState<Boolean>, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(v.value, { v.value = it })
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows one running or finished game: status header, seat strip, timeline, then the pending asks
 * with their hand-over gates.
 */
@Composable
private fun WolfGameView(c: AppController, st: AppState, live: WolfLive) {
    val rec = live.record
    // The human seats set the privacy rules: none means nothing is hidden, one means that seat is
    // the viewer from the start, more means the phone must be handed over.
    val humans = rec.seats.filter { it.human }
    // 几个真人轮流用一台手机：谁的回合，屏幕先挡着，本人点开才看得到自己的身份和操作。
    var shown by remember(rec.id) { mutableStateOf(if (humans.size == 1) humans[0].no else 0) }
    val viewer = shown
    val heart = c.wolfView == "heart"
    // Everything is visible once the game is over, in an all-AI game, or in the heart view.
    val seeAll = live.over || humans.isEmpty() || heart
    val me = rec.seats.firstOrNull { it.no == viewer }
    // A role shows if everything is visible, the seat has been revealed, it is the viewer's own
    // seat, or both the viewer and that seat are wolves.
    val showRole = { s: com.ixratix.jixunying.model.WolfSeat ->
        seeAll || s.revealed || s.no == viewer || (me?.role?.wolf == true && s.role.wolf)
    }
    // Rebuilt only when the record, the thinking seats, the heart flag or the viewer change, not
    // on every recomposition.
    val lines = remember(rec, live.thinking, heart, viewer) { wolfLines(live, viewer, seeAll, heart) }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            Text(rec.label, color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
            // Checks run in order, so a finished game shows its end reason even if the record also
            // carries an error.
            Text(when {
                live.over -> "结束了：" + rec.endReason.ifBlank { "没分出胜负" }
                rec.error.isNotBlank() -> "出错了：${rec.error}"
                rec.phase == "night" -> "第 ${rec.day} 夜"
                else -> "第 ${rec.day} 天 · 白天"
            } + if (live.paused) " · 暂停中" else "", style = MaterialTheme.typography.titleSmall)
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val seats = rec.seats
            val item = SeatStripItemContent(seats, showRole, live.thinking, viewer, st)
            // Items are keyed by seat number, so each seat keeps its item identity when the list
            // changes.
            items(seats.size, key = SeatStripKey({ it.no }, seats), contentType = SeatStripContentType(SeatStripNullContentType, seats)) { i -> item(this, i) }
        }
        // Only the current viewer's own goal, and only while the game runs.
        if (me != null && !live.over) Text("你是 ${me.no}号 ${me.role.icon}${me.role.label}：${WolfText.goal(me.role)}",
            Modifier.padding(horizontal = 12.dp), color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // wolfLines has already filtered what this viewer may see.
            items(lines) { WolfLineRow(it, st, live) }
        }
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each pending ask gets either its card or a hand-over gate.
            live.asks.forEach { a ->
                val seat = rec.seats.firstOrNull { it.no == a.seat }
                // The gate appears only for a human seat, with more than one human, while another
                // view is up; a lone human, AI seats and asks without a matching seat go straight
                // to the card.
                if (seat != null && seat.human && humans.size > 1 && shown != seat.no) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("轮到 ${seat.no}号 ${seat.name}：把手机交给他", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Switches the viewer to that seat, which also reveals its role and its
                    // private events.
                    Button({ shown = seat.no }) { Text("我是 ${seat.no}号") }
                } else WolfAskCard(c, a)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Covers the screen again after a turn so the next holder cannot see it; hidden
                // with a single human, where there is nobody to hide from.
                if (humans.size > 1 && shown != 0 && !live.over) OutlinedButton({ shown = 0 }, content = finishedHoldScreenText)
                Spacer(Modifier.weight(1f))
                // The view flag is stored on the controller rather than remembered here.
                TextButton({ c.wolfView = if (heart) "" else "heart" }, content = heartTalkText)
                // Returns to the lobby by taking the finished game off screen.
                if (live.over) Button({ c.wolfShowLast = false }, content = playAgainText)
            }
        }
    }
}

/** 时间线：看得到的事件，连着的投票并成一行；看心里话时插进想法；在想的座位放在末尾。 */
private fun wolfLines(live: WolfLive, viewer: Int, seeAll: Boolean, heart: Boolean): List<WolfLine> {
    val out = mutableListOf<WolfLine>()
    // Only notes of kind thought count, and only in the heart view.
    val notes = if (heart) live.record.notes.filter { it.kind == "thought" } else emptyList()
    // Events and notes merge by their at time; sortedBy is stable, so on equal times events stay
    // ahead of notes and each keeps its own order.
    val items = (live.record.events.map { it.at to it } + notes.map { it.at to it }).sortedBy { it.first }
    for ((_, x) in items) when (x) {
        is WolfEvent -> {
            // An empty visibleTo means open to all; otherwise only listed seats see it. Skipped
            // events append nothing, so they do not break a run of votes.
            if (!seeAll && x.visibleTo.isNotEmpty() && viewer !in x.visibleTo) continue
            val last = out.lastOrNull()
            when {
                // Consecutive votes merge into one line: vote, vote, speech, vote gives Votes of
                // two, Talk, Votes of one. A thought in between also splits the run.
                x.kind == "vote" && last is WolfLine.Votes -> out[out.lastIndex] = WolfLine.Votes(last.list + x)
                x.kind == "vote" -> out += WolfLine.Votes(listOf(x))
                // Host events and events with actor 0 become system lines.
                x.kind == "host" || x.actor == 0 -> out += WolfLine.Sys(x)
                else -> out += WolfLine.Talk(x)
            }
        }
        is com.ixratix.jixunying.model.WolfNote -> out += WolfLine.Thought(x)
    }
    // Seats still thinking always come last, after every timed item, with empty text.
    live.thinking.forEach { out += WolfLine.Typing(it, "") }
    return out
}

/**
 * Renders one timeline line; its look depends only on the line's kind.
 */
@Composable
private fun WolfLineRow(l: WolfLine, st: AppState, live: WolfLive) {
    // Falls back to the bare number when the seat is not in the record.
    fun name(no: Int) = live.record.seats.firstOrNull { it.no == no }?.let { "${it.no}号 ${it.name}" } ?: "${no}号"
    val small = MaterialTheme.typography.bodySmall
    when (l) {
        is WolfLine.Talk -> Column {
            Text("${name(l.e.actor)} · ${WolfUiText.time(l.e.at)}", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            Text(l.e.text, style = MaterialTheme.typography.bodyMedium)
        }
        is WolfLine.Votes -> Text("🗳 " + l.list.joinToString("；") { it.text }, color = Ext.c.subtle, style = small)
        is WolfLine.Thought -> Text("💭 ${name(l.n.seat)}：${l.n.text}", color = MaterialTheme.colorScheme.primary, style = small)
        is WolfLine.Sys -> Text((if (l.e.night) "🌙 " else "☀ ") + l.e.text, fontWeight = FontWeight.SemiBold, style = small)
        is WolfLine.Typing -> Text("${name(l.seat)} 在想…" + l.text, color = Ext.c.subtle, style = small)
    }
}

/** 轮到真人（或等「下一步」、AI 出错）时的一张操作卡。 */
@Composable
private fun WolfAskCard(c: AppController, a: WolfAsk) {
    // Every answer is a string tied to this ask's id: a keyword, typed text, a seat number, or 0
    // for none.
    val send = { ans: String -> c.run(Command.WolfAnswer(a.id, ans)) }
    // Keyed on the ask id so draft text does not carry over to the next ask.
    var text by remember(a.id) { mutableStateOf("") }
    SectionCard {
        Text(a.what, style = MaterialTheme.typography.titleSmall)
        // The ask's extra text is shown only for these three kinds.
        if (a.text.isNotBlank() && a.kind in setOf("error", "merchant", "next")) Text(a.text, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        when (a.kind) {
            "next" -> Button({ send("next") }, content = nextStepText)
            "error" -> Row { Button({ send("retry") }, content = retryText); Spacer(Modifier.width(8.dp)); OutlinedButton({ send("skip") }, content = skipText) }
            "speech", "pk", "review", "lastWords" -> {
                // review asks for a verdict on the game; the other kinds ask for a speech.
                AppTextField(text, { text = it }, placeholder = if (a.kind == "review") "这局你怎么看" else "要对大家说的话", singleLine = false)
                Row {
                    if (a.kind == "lastWords") Button({ send(text) }, enabled = text.isNotBlank(), content = sayText)
                    else Button({ send(text) }, enabled = text.isNotBlank(), content = saidDoneText)
                    Spacer(Modifier.width(8.dp))
                    // Passing sends an empty answer.
                    OutlinedButton({ send("") }, content = passText)
                }
            }
            "witch" -> {
                // The antidote button shows only when canSave; poison buttons list only poisonable
                // seats; 0 declines both.
                if (a.canSave) Button({ send("save") }, content = antidoteText)
                if (a.poisonable.isNotEmpty()) Text("或者毒一个人：", style = MaterialTheme.typography.bodySmall)
                SeatButtons(a.poisonable) { send("$it") }
                OutlinedButton({ send("0") }, content = noNeedTonightText)
            }
            "merchant" -> {
                // Free text, sent exactly as typed; 0 sends nothing tonight.
                AppTextField(text, { text = it }, placeholder = "比如：3 护盾")
                Row { Button({ send(text) }, enabled = text.isNotBlank()) { Text("送") }; Spacer(Modifier.width(8.dp)); OutlinedButton({ send("0") }, content = notSendTonightText) }
            }
            else -> {
                // Every other kind: one button per allowed seat, plus a 0 answer when allowZero,
                // labelled as abstaining for votes.
                SeatButtons(a.allowed) { send("$it") }
                if (a.allowZero) OutlinedButton({ send("0") }) { Text(if (a.kind == "vote") "弃票" else "谁都不选") }
            }
        }
    }
}

/**
 * Lays out one outlined button per seat number and passes that number back.
 */
@Composable
private fun SeatButtons(seats: List<Int>, onPick: (Int) -> Unit) {
    FlowRowCompat { seats.forEach { n -> OutlinedButton({ onPick(n) }, Modifier.padding(end = 6.dp)) { Text("${n}号") } } }
}
