/*
 * Shows the stance records kept for group chats: every topic that has a conclusion, grouped under
 * its conversation, with each member's current side and how it changed. The screen collects the
 * controller's store state, sorts the topics, groups them by conversation and draws one card per
 * topic. Each card rebuilds its name helpers whenever that state changes. It keeps its own expand
 * and delete flags per topic id. Adopting the AI's verdict and deleting a record go through c.run
 * as Command.StanceVerdict and Command.StanceDelete.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.StanceTopic

private val S = ComposableSingletonsStancesScreen

/** 成员 id → 显示名：用户是「你」，找不到的成员照写 id。 */
internal fun stanceTopicCardName(state: AppState, id: String): String =
    if (id == "user") "你" else state.member(id)?.name ?: id

/** 立场档案：群聊里每道有结论的题，各成员站哪边、怎么变的。 */
@Composable
fun StancesScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    // Collecting the store's state here recomposes the screen whenever the state changes, so new
    // stances and verdicts appear without a manual refresh.
    val st by c.backend.store.state.collectAsState()
    // Sorting comes before groupBy, which keeps first-seen key order and element order. Groups
    // therefore follow the position of each conversation's first topic in this order.
    val topics = st.stances.sortedWith(ConversationStancesByCreatedDesc())
    Column(Modifier.fillMaxSize()) {
        // The menu button is shown only on narrow layouts.
        if (!wide) IconButton(onMenu, Modifier.padding(4.dp), content = S.menuIcon)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (wide) 24.dp else 16.dp, vertical = 20.dp)) {
            Column(Modifier.widthIn(max = 860.dp)) {
                GuidePageTip("立场档案")
                PageHeader("立场档案", "群聊里问了有答案的问题，这里记下每位成员的立场和后来有没有改口。")
                // With no topics, a placeholder card is drawn and the grouping below draws
                // nothing.
                if (topics.isEmpty()) SectionCard(content = S.emptyStancesPlaceholder)
                // When the conversation lookup returns null, its topics are still listed under a
                // fixed fallback title.
                topics.groupBy { it.convId }.forEach { (convId, list) ->
                    Text(st.conversation(convId)?.title ?: "已删掉的对话", Modifier.padding(top = 8.dp, bottom = 6.dp),
                        color = Ext.c.subtle, style = MaterialTheme.typography.labelLarge)
                    list.forEach { StanceTopicCard(c, st, it); Spacer(Modifier.height(10.dp)) }
                }
            }
        }
    }
}

@Composable
private fun StanceTopicCard(c: AppController, st: AppState, t: StanceTopic) {
    // These four name helpers are rebuilt only when st changes, not on every recomposition.
    val name = remember(st) { StanceTopicCardNameFn(st) }
    val lineName = remember(st) { StanceTopicCardLineNameFn(st) }
    val lineLabel = remember(st) { StanceTopicCardLineLabelFn(st) }
    val otherName = remember(st) { StanceTopicCardOtherNameFn(st) }
    // Keyed by topic id, so the expand and delete flags start false again when the card shows a
    // different topic.
    var all by remember(t.id) { mutableStateOf(false) }
    var deleting by remember(t.id) { mutableStateOf(false) }
    // The setting decides whether an AI verdict may count. The resulting key gets the ✓ and the
    // bold weight below.
    val verdict = t.effectiveVerdict(st.settings.memory.countAiVerdict)
    // Each member appears once, in the order of their first entry.
    val members = t.entries.map { it.memberId }.distinct()
    SectionCard {
        Text(t.question, style = MaterialTheme.typography.titleSmall)
        Text(formatTime(t.createdAt), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        // 每个选项下站着谁（各成员的最新立场）。
        t.options.forEach { o ->
            val who = members.filter { t.latestOf(it)?.option == o.key }
            // For example, with verdict "B", option B reads "✓ B. text：name1、name2", and the other
            // options have no mark.
            val mark = if (o.key == verdict) "✓ " else ""
            Text("$mark${o.key}. ${o.text}" + if (who.isEmpty()) "" else "：" + who.joinToString("、") { name(it) },
                fontWeight = if (o.key == verdict) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
        }
        // Lists members whose latest entry names an option that is not among the topic's options,
        // such as "D" when only A–C exist. Members with no latest entry are left out.
        val other = members.filter { m -> t.latestOf(m)?.option.let { it != null && t.option(it) == null } }
        if (other.isNotEmpty()) Text("没选上面这些：" + other.joinToString("、") { otherName(it) }, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        when {
            // A blank user verdict falls through to the AI branch. When aiCounts() is false, no
            // verdict line is drawn at all.
            t.verdict.isNotBlank() -> Text("你定的结论：" + verdictText(t, t.verdict), color = Ext.c.success, style = MaterialTheme.typography.bodySmall)
            t.aiCounts() -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AI 的见解：" + verdictText(t, t.aiVerdict) + (if (t.aiReason.isNotBlank()) "（${t.aiReason}）" else ""),
                    Modifier.weight(1f), color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
                // Adopting submits the AI's verdict as a normal verdict command for this topic.
                TextButton({ c.run(Command.StanceVerdict(t.id, t.aiVerdict)) }, content = S.adoptLabel)
            }
        }
        // 时间线：谁什么时候选了什么、被谁说动。
        val lines = t.entries.sortedWith(StanceEntryByTime())
        (if (all) lines else lines.filter { it.first || it == t.latestOf(it.memberId) }).forEach { e ->
            val by = if (e.by.isNotBlank()) "，被 ${lineLabel(e.by)} 说动" else ""
            // Doubted entries use the error colour so they stand out from the rest of the
            // timeline.
            Text("${WolfUiText.time(e.time)} ${lineName(e.memberId)} 选 ${e.option}$by" + (if (e.why.isNotBlank()) "：${e.why}" else ""),
                color = if (e.doubted) MaterialTheme.colorScheme.error else Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        }
        Row {
            // Shown only while collapsed and when more entries exist than members, meaning at
            // least one member has more than one entry.
            if (!all && lines.size > members.size) TextButton({ all = true }, content = S.viewAllMemberCardsLabel)
            Spacer(Modifier.weight(1f))
            // This only raises the flag; nothing is deleted until the dialog is confirmed.
            TextButton({ deleting = true }, content = S.deleteWrongRecordLabel)
        }
    }
    // The dialog sits outside the card. Dismissing or cancelling only clears the flag, while
    // confirming clears it and then sends the delete command.
    if (deleting) AppDialog("删掉这道题的记录？", { deleting = false }, buttons = {
        TextButton({ deleting = false }, content = S.cancelLabel)
        TextButton({ deleting = false; c.run(Command.StanceDelete(t.id)) }, content = S.deleteLabel)
    }) { Text(t.question, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Turns a verdict key into display text. The two sentinel keys get fixed wording, a matching
 * option becomes "key. text", and an unknown key is shown as it is.
 */
private fun verdictText(t: StanceTopic, v: String): String = when (v) {
    StanceTopic.NONE -> "都不对"
    StanceTopic.OPEN -> "没有定论"
    else -> t.option(v)?.let { "${it.key}. ${it.text}" } ?: v
}
