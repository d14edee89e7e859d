/*
 * Compose UI for the Code tab, made of a per-session screen, an empty-state screen and a dialog
 * for creating a session. CodeScreen collects the store's state and message flows and derives a
 * status from the latest AI message with codeStatus. It builds timeline rows from user messages,
 * AI text segments, tool steps and per-message endings. Diff comments live in one list that is
 * remembered per conversation. DiffView adds to that list, and the footer sends the whole list as
 * a single task. Every user action is issued as a Command, and a CodeAccess value decides which
 * controls appear.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.CodeEntry
import com.ixratix.jixunying.model.CodeMode
import com.ixratix.jixunying.model.CodeModels
import com.ixratix.jixunying.model.CodePhone
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.CodeTimeline
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.TeamSeat
import com.ixratix.jixunying.model.Thinking
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.ui.glass.LocalGlass
import com.ixratix.jixunying.ui.glass.glass
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 这台设备在 Code 栏能做什么（电脑全能；手机看电脑开没开放）。 */
@Composable
private fun codeAccess(c: AppController, st: AppState): CodeAccess =
    CodeUi.access(LocalPlatform.current.isDesktop, c.remoteMode, st.settings.code.allowPhone)

/** 一条 Code 会话现在的样子：看最后一条 AI 消息。 */
internal fun codeStatus(msgs: List<Message>): CodeStatus {
    // Only the latest AI message decides the status. If the list is empty or holds only user
    // messages, the session counts as NEW.
    val m = msgs.lastOrNull { it.role == Role.AI } ?: return CodeStatus.NEW
    return when (m.status) {
        // An in-flight message is WAITING as soon as any tool step has approval "waiting". For
        // example, one waiting step among four finished ones gives WAITING; otherwise the status
        // is RUNNING. The when covers every MsgStatus, so a new status needs its own branch here.
        MsgStatus.PENDING, MsgStatus.STREAMING -> if (m.tools.any { it.approval == "waiting" }) CodeStatus.WAITING else CodeStatus.RUNNING
        MsgStatus.STOPPED -> CodeStatus.STOPPED
        MsgStatus.ERROR -> CodeStatus.ERROR
        MsgStatus.DONE -> CodeStatus.DONE
    }
}

/** 一条 Code 会话：顶栏（状态、档位、停）、时间线（说的话、工具步骤、改动）、终端和输入框。 */
@Composable
fun CodeScreen(c: AppController, convId: String, wide: Boolean, onMenu: () -> Unit) {
    // Collecting both flows makes the screen recompose whenever either the app state or any
    // conversation's messages change.
    val st by c.backend.store.state.collectAsState()
    val all by c.backend.store.messages.collectAsState()
    // The screen renders nothing if the conversation is missing or has no Code spec.
    val conv = st.conversation(convId) ?: return
    val spec = conv.code ?: return
    val msgs = all[convId].orEmpty()
    val access = codeAccess(c, st)
    val status = codeStatus(msgs)
    // The clock is kept in state and refreshed by the effect below. This lets the elapsed minutes
    // and the resume time update even when no new message arrives.
    val now = remember { mutableStateOf(nowMillis()) }
    LaunchedEffect(Unit) { tickNowEvery15Seconds(now) }
    // Messages are loaded only when the store has none for this conversation. The effect is keyed
    // on convId, so the check runs again after switching sessions.
    LaunchedEffect(convId) { if (!c.backend.store.hasMessages(convId)) c.backend.call(Command.LoadMessages(convId)) }
    // Comments, the terminal toggle and the settings toggle are all keyed on convId. Switching
    // sessions therefore drops unsent comments and resets both panels. The terminal starts open
    // when c.debug("term") is true.
    val comments = remember(convId) { mutableStateListOf<DiffComment>() }
    var term by remember(convId) { mutableStateOf(c.debug("term")) }
    var sets by remember(convId) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
            .glass(glassShape(GlassTarget.BAR, RectangleShape), GlassTarget.BAR, MaterialTheme.colorScheme.surface.copy(alpha = 0f)), verticalAlignment = Alignment.CenterVertically) {
            if (!wide) IconButton(onMenu, content = MenuIcon)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(conv.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The message is picked only while the status is RUNNING, so a WAITING session
                // shows no minute count.
                val running = msgs.lastOrNull { it.role == Role.AI }?.takeIf { status == CodeStatus.RUNNING }
                // Minutes are computed as (now - createdAt) / 60000, rounded down and clamped at
                // zero. For example, 150000 ms shows as 2 分钟, and a createdAt ahead of the clock
                // shows 0. The resume time appears only while resumeAt is still in the future.
                Text(spec.folder + " · " + status.label + (running?.let { " ${((now.value - it.createdAt) / 60_000).coerceAtLeast(0)} 分钟" } ?: "") +
                    (if (spec.resumeAt > now.value) " · ${formatTime(spec.resumeAt)} 接着跑" else ""),
                    color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Settings can be toggled by any access that can act, but the terminal button appears
            // only for FULL access.
            if (access.canAct) TextButton({ sets = !sets }) { Text(if (sets) "收起设定" else "设定") }
            if (access == CodeAccess.FULL) TextButton({ term = !term }) { Text(if (term) "收起终端" else "终端") }
            // The stop button appears only while the turn is running or waiting for approval.
            if (access.canAct && (status == CodeStatus.RUNNING || status == CodeStatus.WAITING)) TextButton({ c.run(Command.CodeStop(convId)) }) {
                Text("停下", color = MaterialTheme.colorScheme.error)
            }
        }
        // When acting is not allowed, a note replaces the mode pills. LOCKED gets the locked
        // texts, and every other non-acting access gets the no-local texts.
        if (!access.canAct) CodeNote(if (access == CodeAccess.LOCKED) CodeUi.LOCKED_TITLE else CodeUi.NO_LOCAL_TITLE,
            if (access == CodeAccess.LOCKED) CodeUi.LOCKED_NOTE else CodeUi.NO_LOCAL_NOTE)
        else FlowRowCompat(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().padding(horizontal = 16.dp)) {
            // The offered modes depend on access and the spec, and the current mode is
            // highlighted. fromPhone carries c.remoteMode so the command records where the change
            // came from.
            CodeUi.modesFor(access, spec).forEach { m ->
                Pill(m.label, if (m == spec.mode) MaterialTheme.colorScheme.primary else Ext.c.subtle) { c.run(Command.CodeSetMode(convId, m, fromPhone = c.remoteMode)) }
            }
        }
        // Settings need both the toggle and permission to act, so losing access hides the panel
        // even if it was open.
        if (sets && access.canAct) CodeSettings(c, conv, spec)
        BackgroundBar(c, conv)
        // Rows are rebuilt on every recomposition from the current messages.
        val rows = codeRows(c, conv, msgs, access, comments)
        LazyColumn(Modifier.weight(1f).widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Row keys have the form "<id>", "<id>:<index>" or "<id>:end". They must stay unique
            // across the list, or LazyColumn will fail on duplicate keys.
            items(rows.size, key = { rows[it].key }) { rows[it].content() }
        }
        // The hint appears below the list only when the conversation has no messages at all.
        if (msgs.isEmpty()) Text(CodeStatus.NEW.label + "：说说要做什么", color = Ext.c.subtle)
        if (term) CodeTerminal(c, convId, spec)
        // The comment bar appears whenever comments exist, even without permission to act. In that
        // case only the send button is disabled.
        if (comments.isNotEmpty()) Row(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${comments.size} 条评论", Modifier.weight(1f), color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
            TextButton({ comments.clear() }) { Text("清掉") }
            // All pending comments are folded into one task text by DiffComment.task and sent. The
            // list is cleared right after the command is issued.
            Button({ c.run(Command.CodeSend(convId, DiffComment.task(comments.toList()), fromPhone = c.remoteMode)); comments.clear() }, enabled = access.canAct) { Text("照评论再改") }
        }
        // The composer is shown only when acting is allowed, so viewers without permission can
        // read but not send.
        if (access.canAct) CodeComposer(c, st, conv, wide)
    }
}

/** 时间线的每一行：用户的话、AI 的每段话和每一步，各占一行。 */
private fun codeRows(c: AppController, conv: Conversation, msgs: List<Message>, access: CodeAccess, comments: MutableList<DiffComment>): List<CodeRow> =
    msgs.flatMap { m ->
        if (m.role == Role.USER) listOf(CodeRow(m.id) { UserMessage(c, c.backend.store.state.value, m) })
        else CodeTimeline.build(m.content, m.tools).mapIndexed { i, e ->
            when (e) {
                is CodeEntry.Said -> CodeRow("${m.id}:$i") { MarkdownText(e.text) }
                is CodeEntry.Step -> CodeRow("${m.id}:$i") { CodeStepCard(c, conv.id, m, e.step, access, comments) }
            }
        } + CodeRow("${m.id}:end") { CodeMessageEnd(c, conv.id, m, access) }
    }

/** 一条 AI 回合的收尾：出错、停下、在跑，以及撤销这次全部改动。 */
@Composable
private fun CodeMessageEnd(c: AppController, convId: String, m: Message, access: CodeAccess) {
    // Closes one AI turn: a status line, then an optional button to revert the whole turn.
    Column {
        when (m.status) {
            MsgStatus.PENDING, MsgStatus.STREAMING -> Text("在跑…", color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
            // A blank error message falls back to a generic "出错了".
            MsgStatus.ERROR -> Text(m.error.ifBlank { "出错了" }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            MsgStatus.STOPPED -> Text(CodeStatus.STOPPED.label, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            MsgStatus.DONE -> Unit
        }
        // A turn counts as changed if any step carries a file change that was not rejected. Steps
        // rejected one by one do not count.
        val changed = m.tools.any { it.change != null && it.approval != "rejected" }
        // Reverting is offered only after the turn has stopped streaming. With PHONE access the
        // button shows a toast instead of running CodeRevertTask.
        if (changed && access.canAct && m.status != MsgStatus.STREAMING && m.status != MsgStatus.PENDING) TextButton({
            if (access == CodeAccess.PHONE) c.toast(CodeUi.REVERT_ONLY_ON_PC) else c.run(Command.CodeRevertTask(convId, m.id))
        }) { Text("撤销这次的全部改动") }
    }
}

/** 一步工具：一行摘要，点开看全文；改文件的带 diff（点一行写评论）；等批准的带三个按钮。 */
@Composable
private fun CodeStepCard(c: AppController, convId: String, m: Message, t: ToolStep, access: CodeAccess, comments: MutableList<DiffComment>) {
    if (t.kind == "todo") { TodoCard(t.output.ifBlank { t.input }); return }
    // Steps that wait for approval start expanded so their content is visible next to the decision
    // buttons. The state is keyed on the step id.
    var open by remember(t.id) { mutableStateOf(t.approval == "waiting") }
    // The expanded text comes from the step returned by rememberFullStep, not from t. The note it
    // returns is shown through StepLoadNote.
    val (step, note) = rememberFullStep(c, convId, m.id, t, open)
    val ch = t.change
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, Ext.c.border, RoundedCornerShape(10.dp))
        .clickable { open = !open }.padding(horizontal = 10.dp, vertical = 6.dp)) {
        // Stored added/removed counts are used when their sum is positive; otherwise the diff text
        // is counted. For example, added 0 and removed 0 with a non-empty diff falls back to
        // CodeDiffText.count. There are no counts for steps without a change.
        val counts = ch?.let { if (it.added + it.removed > 0) it.added to it.removed else CodeDiffText.count(it.diff) }
        // A failed step gets a "✗ " prefix. The summary shows the changed path, or the first line
        // of the input when there is no change, followed by counts such as " +3 −1".
        Text((if (t.ok) "" else "✗ ") + t.kind + " · " + (ch?.path ?: t.input.lineSequence().firstOrNull().orEmpty()) +
            (counts?.let { " +${it.first} −${it.second}" } ?: ""), color = Ext.c.subtle,
            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (open) {
            StepLoadNote(note)
            // A non-blank diff gets the commentable DiffView. Otherwise input, output and note are
            // joined with blank lines, and empty parts are skipped.
            if (ch != null && ch.diff.isNotBlank()) DiffView(ch.path, ch.diff, comments)
            else SelectionContainer {
                Text(step.input + (if (step.output.isNotBlank()) "\n\n" + step.output else "") + (if (step.note.isNotBlank()) "\n\n" + step.note else ""),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        }
        // There is one button per DecideKind entry, and its lowercased name is sent. For example,
        // WIDEN is sent as "widen".
        if (access.canAct && t.approval == "waiting") Row {
            DecideKind.entries.forEach { k ->
                TextButton({ c.run(Command.CodeDecide(convId, t.id, k.name.lowercase())) }) {
                    Text(when (k) { DecideKind.ALLOW -> "允许这一次"; DecideKind.WIDEN -> "以后都允许"; DecideKind.DENY -> "不行" })
                }
            }
        }
        // The review state applies only to steps with a change. "accepted" and "rejected" show a
        // label, "" shows the accept and revert buttons, and any other approval value shows
        // nothing here.
        if (ch != null) when (t.approval) {
            "accepted" -> Text("已收下", color = Ext.c.success, style = MaterialTheme.typography.labelSmall)
            "rejected" -> Text("已撤回", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            "" -> if (access.canAct) Row {
                // CodeReview targets the change id, not the step id. true means keep the change,
                // and false reverts this one place.
                TextButton({ c.run(Command.CodeReview(convId, ch.id, true)) }) { Text("收下") }
                TextButton({ c.run(Command.CodeReview(convId, ch.id, false)) }) { Text("撤回这处") }
            }
        }
    }
}

/** diff 正文：增删行上色；点一行就在那儿写一条评论，攒起来一起发给 AI。 */
@Composable
private fun DiffView(path: String, diff: String, comments: MutableList<DiffComment>) {
    // The split lines and the editor state are keyed on the diff text, so a new diff closes any
    // open editor and discards its draft.
    val lines = remember(diff) { diff.lines() }
    // at holds the index of the line whose comment editor is open, and -1 means none, so at most
    // one editor is open at a time.
    var at by remember(diff) { mutableStateOf(-1) }
    var note by remember(diff) { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(Ext.c.codeBg, RoundedCornerShape(8.dp)).padding(6.dp)) {
        lines.forEachIndexed { i, l ->
            val color = when {
                // Header lines are checked first so that "+++" and "---" are not colored as added
                // or removed.
                l.startsWith("+++") || l.startsWith("---") -> Ext.c.subtle
                l.startsWith("+") -> Ext.c.success
                l.startsWith("-") -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            }
            // Clicking a line moves the single editor to that line and starts a fresh empty draft.
            Text(l, Modifier.fillMaxWidth().clickable { at = i; note = "" }, color = color,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            // A saved comment is shown under a line only if its path, exact line text and computed
            // new-file line number all match this line.
            comments.filter { it.path == path && it.code == l && it.line == DiffComment.newLineOf(lines, i) }.forEach {
                Text("💬 ${it.note}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            if (at == i) Row(verticalAlignment = Alignment.CenterVertically) {
                AppTextField(note, { note = it }, Modifier.weight(1f), placeholder = "这里要怎么改")
                // The comment stores the path, the line number computed by newLineOf, the raw line
                // text and the draft, then closes the editor. Blank drafts cannot be added.
                TextButton({ comments += DiffComment(path, DiffComment.newLineOf(lines, i), l, note); at = -1 }, enabled = note.isNotBlank()) { Text("加上") }
            }
        }
    }
}

/** 电脑上的小终端：在项目文件夹里跑一条命令，看输出。 */
@Composable
private fun CodeTerminal(c: AppController, convId: String, spec: CodeSpec) {
    val scope = rememberCoroutineScope()
    // The runner is remembered per coroutine scope, so it lives as long as this terminal stays in
    // the composition.
    val runner = remember(scope) { LocalRunner(c, scope) }
    // The history is keyed on convId, while the version counter and the command draft are not
    // keyed at all.
    val lines = remember(convId) { mutableStateListOf<TermLine>() }
    var ver by remember { mutableIntStateOf(0) }
    var cmd by remember { mutableStateOf("") }
    Column(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().heightIn(max = 260.dp).padding(horizontal = 16.dp)
        .background(Ext.c.codeBg, RoundedCornerShape(10.dp)).padding(8.dp)) {
        // Reading ver here ties this block to the counter that the run callback bumps after
        // writing into a TermLine.
        ver.let { _ ->
            lines.takeLast(6).forEach { t ->
                Text("${t.cwd}> ${t.command}", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
                Text(t.output.takeLast(2000) + (if (t.code.isNotBlank()) "\n" + t.code else ""), maxLines = 8, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(cmd, { cmd = it }, Modifier.weight(1f), placeholder = "敲一条命令，比如 git status")
            TextButton({
                // The entry appears at once with "…" as its output and the project folder as its
                // shown directory, and the input is cleared.
                val t = TermLine(spec.folder, cmd.trim(), "…", "")
                lines += t; cmd = ""
                // When the result arrives, r.data becomes the output and r.message the trailing
                // code line, and ver++ redraws the block.
                runner.run(Command.TermRun(convId, t.command)) { r -> t.output = r.data; t.code = r.message; ver++ }
            }, enabled = cmd.isNotBlank()) { Text("跑") }
        }
    }
}

/** 这个会话的设定：放开到哪一步、项目文件夹、团队、流程、思考深度，和仓库现在的样子。 */
@Composable
private fun CodeSettings(c: AppController, conv: Conversation, spec: CodeSpec) {
    // The folder draft resets whenever the conversation or its saved folder changes.
    var folder by remember(conv.id, spec.folder) { mutableStateOf(spec.folder) }
    var repo by remember(conv.id) { mutableStateOf("") }
    // The repository summary is fetched again per conversation and folder. r.data is parsed as a
    // flat JSON object whose values are primitives.
    LaunchedEffect(conv.id, spec.folder) {
        val r = c.backend.call(Command.CodeGit(conv.id, "repo"))
        val m = runCatching { Json.parseToJsonElement(r.data).jsonObject.mapValues { it.value.jsonPrimitive.content } }.getOrNull()
        repo = when {
            // A failed call or unparsable data shows the raw r.message.
            !r.ok || m == null -> r.message
            // Any value other than "true", including a missing key, counts as not being a
            // repository.
            m["repo"] != "true" -> "不是 git 仓库"
            else -> "git：${m["branch"]} 分支 · ${m["changes"].orEmpty().lines().count { it.isNotBlank() }} 处没提交" +
                m["remote"].orEmpty().let { if (it.isBlank()) " · 没有远端" else " · $it" }
        }
    }
    val primary = MaterialTheme.colorScheme.primary
    val subtle = Ext.c.subtle
    // Maps a flag to the highlight color or the muted color for the pills below.
    val on = { b: Boolean -> if (b) primary else subtle }
    // 限高能滚：开着设定时输入框也还在。
    Column(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FieldLabel("放开", "自动：检查员看过就做，不放行再问你；开放一切：什么都不问；下发不看：检查员不放行就不做")
        FlowRowCompat {
            // Each pill flips one flag and resends the current values of the other two, because
            // CodeSetAccess always carries all three.
            Pill("自动", on(spec.autoMode)) { c.run(Command.CodeSetAccess(conv.id, !spec.autoMode, spec.openAll, spec.unattended)) }
            Pill("开放一切", on(spec.openAll)) { c.run(Command.CodeSetAccess(conv.id, spec.autoMode, !spec.openAll, spec.unattended)) }
            Pill("下发不看", on(spec.unattended)) { c.run(Command.CodeSetAccess(conv.id, spec.autoMode, spec.openAll, !spec.unattended)) }
        }
        FieldLabel("项目文件夹")
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(folder, { folder = it }, Modifier.weight(1f), placeholder = "电脑上的文件夹路径")
            // Switching folders is enabled only when the trimmed draft is non-blank and differs
            // from the current folder.
            TextButton({ c.run(Command.CodeSetProject(conv.id, folder.trim())) }, enabled = folder.isNotBlank() && folder.trim() != spec.folder) { Text("换过去") }
        }
        FieldLabel("团队", "点一下加上或撤掉一个角色，都用这个会话的 AI")
        FlowRowCompat {
            // Tapping a role removes its existing seat, or adds a new seat that uses this
            // session's provider and model.
            TeamSeat.ROLES.forEach { (role, label, _) ->
                val seat = spec.seat(role)
                Pill(label, on(seat != null)) {
                    c.run(Command.CodeSetTeam(conv.id, if (seat != null) spec.team - seat else spec.team + TeamSeat(role, spec.providerId, spec.modelId)))
                }
            }
        }
        FieldLabel("流程", "开发流程：开发做完交给审查 / 测试，没过就带着意见再做，最多 ${CodeSpec.FLOW_ROUNDS} 轮；团队里要有开发和审查或测试")
        FlowRowCompat {
            val dev = spec.flow == CodeSpec.FLOW_DEV
            // The flow toggles between FLOW_DEV and an empty string, and the empty string turns
            // the flow off.
            Pill("开发流程", on(dev)) { c.run(Command.CodeSetFlow(conv.id, if (dev) "" else CodeSpec.FLOW_DEV)) }
        }
        FieldLabel("思考深度", "Claude Code 想多深")
        // Choosing an effort sends its id and then calls done() to close the menu.
        SelectBox(CodeSpec.effortLabel(spec.effort)) { done ->
            CodeSpec.EFFORTS.forEach { (id, label) -> DropdownMenuItem({ Text(label) }, { c.run(Command.CodeSetEffort(conv.id, id)); done() }) }
        }
        // The repository line appears only once the fetch above has produced text.
        if (repo.isNotBlank()) Text(repo, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 输入框：/ 列出斜杠命令，@ 挑项目里的文件（同聊天的输入框）；旁边是记忆开关（只分不用 / 联想）。 */
@Composable
private fun CodeComposer(c: AppController, st: AppState, conv: Conversation, wide: Boolean) {
    // The draft is kept as a TextFieldValue per conversation so that the cursor position is
    // available for the slash and @ lookups.
    var text by remember(conv.id) { mutableStateOf(TextFieldValue("")) }
    val slashQ = slashQuery(text)
    // Slash suggestions appear only while slashQuery finds a query, and they match names by
    // case-insensitive prefix.
    val slashHits = rememberSlashCommands(c, conv.id).filter { slashQ != null && it.name.startsWith(slashQ, ignoreCase = true) }
    val fileHits = rememberFileSuggestions(c, conv.id, atQuery(text))
    Column(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth()
        .then(if (LocalGlass.current.on) Modifier.glass(glassShape(GlassTarget.BAR, RoundedCornerShape(20.dp)), GlassTarget.BAR, composerFill()) else Modifier)
        .padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Picking a slash command replaces the whole draft with its expansion and puts the cursor
        // at the end.
        SlashList(slashHits) { expandSlash(it, "").let { s -> text = TextFieldValue(s, TextRange(s.length)) } }
        // Picking a file inserts it through insertAt, which works from the current text and
        // selection.
        FileSuggestList(fileHits) { text = insertAt(text, it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f).semantics { contentDescription = "输入框" }, shape = RoundedCornerShape(10.dp),
                placeholder = { Text("说说要改什么…", color = Ext.c.subtle) })
            Spacer(Modifier.width(8.dp))
            // The memory toggle is shown only when memory is enabled in settings. A click saves
            // the next code memory mode on a copy of the conversation.
            if (st.settings.memory.enabled) {
                val mode = MemoryModes.codeOf(conv.memoryMode)
                MemoryModeToggle(mode, compact = !wide, next = MemoryModes.codeNext(mode)) { c.run(Command.UpdateConversation(conv.copy(memoryMode = MemoryModes.codeNext(mode)))) }
                Spacer(Modifier.width(8.dp))
            }
            // Sends the trimmed text together with the staged attachments, then clears both the
            // field and the attachments right after issuing the command.
            Button({ c.run(Command.CodeSend(conv.id, text.text.trim(), c.stagedAttachments, fromPhone = c.remoteMode)); text = TextFieldValue(""); c.stagedAttachments = emptyList() },
                enabled = text.text.isNotBlank()) { Text("发") }
        }
    }
}

/**
 * A title-and-note block used wherever the Code tab is unavailable.
 */
@Composable
private fun CodeNote(title: String, note: String) {
    Column(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(note, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
    }
}

/** Code 栏没选会话时：能用就给「开一个」和最近的会话，不能用就说为什么。 */
@Composable
fun CodeEmptyScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val st by c.backend.store.state.collectAsState()
    val all by c.backend.store.messages.collectAsState()
    val access = codeAccess(c, st)
    // The recent list holds Code conversations that are not archived, newest first by
    // UpdatedAtDescending, at most 8.
    val recent = st.conversations.filter { it.isCode && !it.archived }.sortedWith(UpdatedAtDescending()).take(8)
    Column(Modifier.fillMaxSize()) {
        if (!wide) IconButton(onMenu, Modifier.padding(8.dp), content = MenuIcon)
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // NO_LOCAL and LOCKED explain why the tab is unavailable. Any other access shows the
            // intro and a button that raises the creation dialog.
            when (access) {
                CodeAccess.NO_LOCAL -> CodeNote(CodeUi.NO_LOCAL_TITLE, CodeUi.NO_LOCAL_NOTE)
                CodeAccess.LOCKED -> CodeNote(CodeUi.LOCKED_TITLE, CodeUi.LOCKED_NOTE)
                else -> {
                    Text("Code 栏", style = MaterialTheme.typography.headlineSmall)
                    Text("挑一个项目文件夹，让 AI 在里面读代码、改文件、跑命令；要动手的地方会先问你。", color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium)
                    Button({ c.showNewCode = true }) { Text("开一个 Code 会话") }
                }
            }
            // The recent list is hidden only for NO_LOCAL, so a LOCKED device still lists
            // sessions. A session whose messages are not loaded shows as NEW.
            if (access != CodeAccess.NO_LOCAL) recent.forEach { conv ->
                val open = remember(conv.id) { CodeSessionOpen(c, conv) { c.sidebarTab = SidebarTab.CODE } }
                Row(Modifier.widthIn(max = 480.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = open).padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(conv.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(codeStatus(all[conv.id].orEmpty()).label, color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** 开一个 Code 会话：项目文件夹、用哪个 AI、档位。 */
@Composable
fun NewCodeDialog(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val platform = LocalPlatform.current
    val access = codeAccess(c, st)
    val close = { c.showNewCode = false }
    // The folder starts at the first folder returned by CodePhone.folders, or empty when there is
    // none.
    var folder by remember { mutableStateOf(CodePhone.folders(st).firstOrNull().orEmpty()) }
    // Agents come first, each with an empty model id. Every model of every enabled provider
    // follows, tagged when CodeModels.isTested marks it as tried.
    val choices = CodeSpec.AGENTS.map { Triple(it.first, "", it.second) } +
        st.providers.filter { it.enabled }.flatMap { p -> p.models.map { Triple(p.id, it.id, "${p.name} · ${it.id}" + if (CodeModels.isTested(Thinking.platformOf(p), it.id)) " · Code 试过" else "") } }
    // The choice defaults to the first option and is null when nothing is available, which
    // disables creation.
    var pick by remember { mutableStateOf(choices.firstOrNull()) }
    var mode by remember { mutableStateOf(CodeMode.MANUAL) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AppDialog("开一个 Code 会话", close, buttons = {
        TextButton(close) { Text("取消") }
        Button({
            val p = pick ?: return@Button
            // busy disables the button while the call is in flight, which prevents double submits.
            busy = true
            scope.launch {
                // The folder is trimmed before sending. On success r.data is opened as the new
                // conversation id, and on failure a toast shows r.message or a fallback.
                val r = c.backend.call(Command.CodeCreate(folder.trim(), p.first, p.second, mode, fromPhone = c.remoteMode))
                busy = false
                if (!r.ok) c.toast(r.message.ifBlank { "没开成" }) else { close(); c.openCodeConversation(r.data) }
            }
        }, enabled = access.canAct && folder.isNotBlank() && pick != null && !busy) { Text("开") }
    }) {
        // Without permission to act the dialog shows only the note, and the return skips every
        // field below.
        if (!access.canAct) { Text(if (access == CodeAccess.LOCKED) CodeUi.LOCKED_NOTE else CodeUi.NO_LOCAL_NOTE, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall); return@AppDialog }
        FieldLabel("项目文件夹", if (platform.isDesktop) "" else "电脑上的文件夹路径")
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(folder, { folder = it }, Modifier.weight(1f), placeholder = "比如 D:\\code\\my-app")
            // The folder picker exists only on desktop, and cancelling it leaves the folder
            // unchanged.
            if (platform.isDesktop) TextButton({ scope.launch { platform.pickFolder("选项目文件夹")?.let { folder = it } } }) { Text("选…") }
        }
        val used = CodePhone.folders(st)
        // Pills are labelled by the last path segment for either separator. For example,
        // "D:\code\my-app" shows as "my-app".
        if (used.isNotEmpty()) FlowRowCompat { used.forEach { f -> Pill(f.substringAfterLast('\\').substringAfterLast('/'), if (f == folder) MaterialTheme.colorScheme.primary else Ext.c.subtle) { folder = f } } }
        FieldLabel("用哪个 AI")
        SelectBox(pick?.third ?: "还没有能用的模型") { done ->
            choices.forEach { ch -> DropdownMenuItem({ Text(ch.third) }, { pick = ch; done() }) }
        }
        FieldLabel("档位", "手动：每步都问；接受编辑：改文件不问；计划：先只出方案")
        // The offered modes come from CodeUi.createModesFor(access), and the selection starts at
        // MANUAL.
        FlowRowCompat { CodeUi.createModesFor(access).forEach { m -> Pill(m.label, if (m == mode) MaterialTheme.colorScheme.primary else Ext.c.subtle) { mode = m } } }
    }
}
