/*
 * Builds three guide views: a searchable feature index grouped by chapter, a compact entry pill,
 * and a first-visit tip shown at the top of a page. Every place that starts a tour sets guideStart
 * before guide, so the start step is already in place when guide changes. The tour id is "tour",
 * "adv", "new" or "ch:" plus a chapter id. Search combines chapter-title matches with
 * GuideIndex.hit on page text. A dismissed page tip is remembered per chapter in a platform
 * preference keyed "guide.page." plus the chapter id.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 导览页搜索：标题、正文、位置任一处包含关键词（忽略大小写）即命中。
object GuideIndex {
    /**
     * A case-insensitive substring match on any of the three fields is enough, so the query
     * "Export" hits a page whose where text mentions export.
     */
    fun hit(p: Guide.Page, q: String): Boolean =
        listOf(p.title, p.body, p.where).any { it.contains(q, ignoreCase = true) }
}

/**
 * 功能目录页。
 *
 * 每项「做什么 + 在哪儿」，按章节（Guide.chapters）分组；几个入口（新手必看 /
 * 进阶技巧 / 本版更新）放在上方。搜索按章节标题或条目内容过滤，
 * 点条目或「带我去」= 跳到那一页 + 圈出该按钮讲解。
 */
@Composable
fun GuideIndexScreen(ctl: AppController, wide: Boolean, openDrawer: () -> Unit) {
    // The query lives in plain remember, so it is lost whenever this screen leaves composition.
    var query by remember { mutableStateOf("") }
    // Sets the start step first and the tour id second; the other tour starts in this file use the
    // same order.
    fun start(id: String, idx: Int) { ctl.guideStart = idx; ctl.guide = id }
    // The trimmed copy drives both filtering and the not-found message, so a query of only spaces
    // shows the full index.
    val q = query.trim()

    Column(Modifier.fillMaxSize()) {
        if (!wide) {
            // 窄屏显示带菜单按钮的标题栏
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = openDrawer, content = ComposableSingletonsGuideIndex.menuIcon)
                Text("功能介绍", style = MaterialTheme.typography.titleMedium)
            }
        }
        // The whole body scrolls. Horizontal padding grows from 16dp to 24dp on wide layouts.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = if (wide) 24.dp else 16.dp, vertical = 20.dp),
        ) {
        // Caps the content at 860dp wide, even on very wide windows.
        Column(Modifier.widthIn(max = 860.dp)) {
            PageHeader("功能介绍",
                "这个应用能做的事都列在这里：每一样写着做什么、在哪儿。" +
                "点「带我去」会跳到那个地方、圈出来讲；不知道在哪就搜一下。")

            // ── 入口章节：新手必看 / 进阶技巧 / 本版更新 ──
            FlowRowCompat {
                // The padding on each Box spaces the entry buttons as they wrap. The last button
                // gets only bottom padding.
                Box(Modifier.padding(end = 8.dp, bottom = 6.dp)) {
                    // The beginner tour always starts from step 0.
                    SpringButton("新手必看（从头带一遍）") { start("tour", 0) }
                }
                // 进阶没有章节时不给入口（空的一串翻不了）。
                if (Guide.advancedChapters.isNotEmpty()) Box(Modifier.padding(end = 8.dp, bottom = 6.dp)) {
                    OutlinedButton(onClick = { start("adv", 0) }, content = ComposableSingletonsGuideIndex.advancedChaptersText)
                }
                // The what's-new entry appears only when whatsNew has an entry for the current
                // versionKey.
                if (Guide.whatsNew.containsKey(Guide.versionKey())) {
                    Box(Modifier.padding(bottom = 6.dp)) {
                        OutlinedButton(onClick = { start("new", 0) }, content = ComposableSingletonsGuideIndex.whatsNewText)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Each change rewrites query, which recomputes the filtered list below on
            // recomposition.
            AppTextField(value = query, onChange = { query = it }, placeholder = "搜功能，比如：导出、配音、微信、余额、归档")
            Spacer(Modifier.height(14.dp))

            // ── 章节分组目录，按搜索词过滤 ──
            val filtered: List<Pair<Guide.Chapter, List<IndexedValue<Guide.Page>>>> =
                Guide.chapters.map { ch -> ch to ch.pages.withIndex().filter {
                    // withIndex runs before the filter, so each kept page keeps its real step
                    // number in the chapter. For pages A, B, C where only C matches, the list
                    // holds (2, C), and tapping C starts the chapter at step 2. A chapter-title
                    // match or an empty query keeps every page. Chapters left with no pages are
                    // dropped afterwards.
                    q.isEmpty() || ch.title.contains(q, true) || GuideIndex.hit(it.value, q)
                } }.filter { it.second.isNotEmpty() }
            // With a non-empty query this means nothing matched; with an empty query it appears
            // only if no chapter has any pages.
            if (filtered.isEmpty()) {
                Text("没找到「$q」。换个说法试试，比如「文件」「钱」「手机」「声音」。",
                    color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium)
            }
            filtered.forEach { (ch, pages) ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(ch.title, style = MaterialTheme.typography.titleSmall)
                            // The step count uses the chapter's full page list, so it does not
                            // shrink when search hides some pages.
                            Text(
                                ch.desc + " · ${ch.pages.size} 步" + if (ch.essential) " · 新手必看" else "",
                                color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                        }
                        // Starts this chapter from step 0 no matter which pages the filter kept.
                        TextButton(onClick = { start("ch:${ch.id}", 0) }, content = ComposableSingletonsGuideIndex.chapterFromStartText)
                    }
                    // idx is the unfiltered step index carried over from withIndex.
                    pages.forEach { (idx, p) ->
                        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Ext.c.border)
                        // clip comes before clickable so the touch ripple follows the rounded
                        // corners. The whole row is the tap target.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .clickable { start("ch:${ch.id}", idx) }
                                .padding(horizontal = 4.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(p.emoji, fontSize = 18.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(p.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                Text(p.body, style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
                                // The location line is left out when where is blank.
                                if (p.where.isNotBlank()) Text("在哪儿：${p.where}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary)
                            }
                            Spacer(Modifier.width(8.dp))
                            // This label is only a visual cue; the click handler sits on the
                            // enclosing row.
                            Text("带我去 ›", style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        }
    }
}

/**
 * 「功能介绍」入口小按钮；空间窄时只显示灯泡图标。
 */
@Composable
fun GuidePill(onClick: () -> Unit) {
    // BoxWithConstraints exposes the width the parent allows, which decides compact mode below.
    BoxWithConstraints {
        // 窄屏只留灯泡图标，避免文字被挤压
        val narrow = maxWidth < (190f * LocalDensity.current.fontScale).dp
        val primary = MaterialTheme.colorScheme.primary
        // Tags the pill with the guide key "guidepill". RoundedCornerShape(50) means 50 percent
        // corners, which gives a full pill shape for the clip, the border and the click area.
        Row(
            Modifier.guideTarget("guidepill").clip(RoundedCornerShape(50))
                .border(1.dp, primary.copy(alpha = 0.45f), RoundedCornerShape(50))
                .clickable(onClick = onClick)
                .padding(horizontal = if (narrow) 7.dp else 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon gets a content description only in compact mode. Otherwise the text label
            // names the pill and a null description avoids announcing it twice.
            Icon(Icons.Rounded.Lightbulb, if (narrow) "功能介绍" else null,
                Modifier.size(15.dp), primary)
            if (!narrow) {
                Spacer(Modifier.width(4.dp))
                // Kept on one line without wrapping; if the text still overflows, it is cut off
                // instead of shown with an ellipsis.
                Text("功能介绍", style = MaterialTheme.typography.labelMedium,
                    color = primary,
                    maxLines = 1, overflow = TextOverflow.Clip, softWrap = false)
            }
        }
    }
}

/**
 * 页面顶部的「第一次来这一页？」提示带：按页面标题找到所属章节，可从对应步骤开始带看。
 * 仅在页面提示开着且没有进行中的带看时显示；关掉后按章节记住，不再显示。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GuidePageTip(title: String) {
    // Without a controller in composition, the tip draws nothing.
    val c = LocalCtl.current ?: return
    // Hidden when page tips are turned off or any guide is already running.
    if (!c.pageTips || c.guide != null) return
    // Pages with no matching chapter get no tip. startIdx is the chapter step the offered tour
    // starts from.
    val (chapter, startIdx) = Guide.chapterForPage(title) ?: return
    val p = LocalPlatform.current
    // The key is chapter.id, so moving to a page in another chapter rereads that chapter's
    // preference. Any stored value counts as dismissed, not only "1".
    var dismissed by remember(chapter.id) { mutableStateOf(p.getPref("guide.page." + chapter.id) != null) }
    if (dismissed) return
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        Modifier.fillMaxWidth().padding(bottom = 14.dp),
        shape = RoundedCornerShape(14.dp),
        color = primary.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, primary.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 6.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text("💡", fontSize = 18.sp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("第一次来这一页？", style = MaterialTheme.typography.titleSmall)
                    // Counts only the steps left from startIdx: a chapter of 8 pages starting at
                    // step 3 shows 5 steps.
                    Text("「${chapter.title}」带你看一遍这一页，${chapter.pages.size - startIdx} 步，每个按钮在哪儿、干什么都圈出来讲。",
                        style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
                }
            }
            // The buttons line up at the end and wrap when the width is narrow.
            FlowRow(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // Declining stores the dismissal and does not start a tour.
                TextButton(onClick = { p.setPref("guide.page." + chapter.id, "1"); dismissed = true }, content = ComposableSingletonsGuideIndex.declinePageTourText)
                // Starting a tour also dismisses the tip for this chapter, then sets guideStart
                // before guide, as the index screen does.
                Button(onClick = {
                    p.setPref("guide.page." + chapter.id, "1"); dismissed = true
                    c.guideStart = startIdx; c.guide = "ch:" + chapter.id
                }, content = ComposableSingletonsGuideIndex.startPageTourText)
            }
        }
    }
}
