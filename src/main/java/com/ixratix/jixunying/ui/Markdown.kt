/*
 * Renders a small Markdown subset as Compose UI. MarkdownText first passes the text through
 * MathText.plain, then parseBlocks splits it line by line into Block values, and each block is
 * drawn in turn. Heading, paragraph, quote, list and table text goes through inline, which turns
 * emphasis, code spans, links, ref_N citation markers and @mentions into an AnnotatedString.
 * Fenced code goes to CodeBlock, which folds long listings, offers copying and colors tokens with
 * highlightCode; tables go to TableBlock, which sizes columns from cellWidth estimates. splitThink
 * stands apart and separates <think> reasoning from a reply body.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixratix.jixunying.model.MathText
import com.ixratix.jixunying.model.SearchSource
import kotlinx.coroutines.delay

// ---------------------------------------------------------------------------
// 轻量 Markdown 渲染
// 支持：标题、正文、列表（含缩进/有序）、引用、粗体/斜体/删除线/行内代码、链接、
//       引用角标、代码块（带语法高亮）、表格、分割线
// ---------------------------------------------------------------------------

// 只拆块级元素，行内由 [inline] 负责
private fun parseBlocks(src: String): List<Block> {
    // Windows line endings are normalized first, so no later check sees a trailing carriage
    // return.
    val lines = src.replace("\r\n", "\n").split('\n')

    val out = mutableListOf<Block>()
    // para collects consecutive plain lines. flush emits them as one Para and runs before any
    // other block is added, which keeps text order; whitespace-only content is dropped.
    val para = StringBuilder()
    fun flush() {
        if (para.isNotBlank()) out += Block.Para(para.toString().trim())
        para.clear()
    }

    // Removes the outer pipes and splits on the inner ones, so "| a | b |" gives ["a", "b"].
    fun String.cells(): List<String> =
        trim().trim('|').split('|').map { it.trim() }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // 围栏代码块
        if (trimmed.startsWith("```")) {
            // Fences are checked before any other rule, so their contents are never read as
            // headings, lists or tables. The text after the backticks becomes the language:
            // "```kotlin" gives "kotlin".
            flush()
            val lang = trimmed.removePrefix("```").trim()
            val body = StringBuilder()
            // Body lines are kept untrimmed so indentation survives. If no closing fence appears,
            // the block runs to the end of input.
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                body.append(lines[i]).append('\n'); i++
            }
            out += Block.Code(lang, body.toString().trimEnd('\n'))
            i++ // 跳过收尾 ```
            continue
        }

        // A blank line ends the current paragraph.
        if (trimmed.isEmpty()) {
            flush()
            i++
            continue
        }

        // 标题：级别为行首 # 的个数
        if (Regex("^#{1,6}\\s").containsMatchIn(trimmed)) {
            // The level is the run of leading '#', so "### Notes" gives level 3 and text "Notes".
            // Seven hashes fail the check and the line falls through to paragraph text.
            flush()
            val level = trimmed.takeWhile { it == '#' }.length
            out += Block.Heading(level, trimmed.drop(level).trim())
            i++; continue
        }

        // 分割线
        if (trimmed.matches(Regex("^(-{3,}|\\*{3,}|_{3,})$"))) {
            // Only a line made entirely of three or more copies of one of '-', '*' or '_' counts,
            // so "- - -" does not. This check runs before the list checks.
            flush(); out += Block.Rule; i++; continue
        }

        // 引用
        if (trimmed.startsWith(">")) {
            // Consecutive lines starting with '>' merge into one Quote. One leading '>' is
            // stripped from each line and the lines are joined by newlines, so "> a" and "> b"
            // give "a\nb"; a nested ">>" keeps its second '>'.
            flush()
            val body = StringBuilder()
            while (i < lines.size && lines[i].trim().startsWith(">")) {
                body.append(lines[i].trim().removePrefix(">").trim()).append('\n'); i++
            }
            out += Block.Quote(body.toString().trim())
            continue
        }

        // 表格（表头下一行不计入内容）
        if (trimmed.startsWith("|") && i + 1 < lines.size &&
            Regex("^\\|?\\s*:?-{3,}").containsMatchIn(lines[i + 1].trim())
        ) {
            // A table needs a line starting with '|' followed by a separator line with at least
            // three dashes, optionally after '|' and ':'.
            flush()
            val header = trimmed.cells()
            // Skips the header and separator lines. Rows continue until a line that does not start
            // with '|', and a row may hold more or fewer cells than the header.
            i += 2
            val rows = mutableListOf<List<String>>()
            while (i < lines.size && lines[i].trim().startsWith("|")) {
                rows += lines[i].cells(); i++
            }
            out += Block.Table(header, rows)
            continue
        }

        // 列表项（按行首空格数计算缩进深度）
        if (Regex("^\\s*[-*+]\\s").containsMatchIn(line)) {
            flush()
            // Depth is the count of leading spaces divided by two, rounded down: four spaces give
            // depth 2, three give 1. Tabs are not counted, and the text drops the bullet
            // character.
            out += Block.ListItem(false, "", line.takeWhile { it == ' ' }.length / 2, line.trim().drop(1).trim())
            i++; continue
        }
        if (Regex("^\\s*\\d+[.)]\\s").containsMatchIn(line)) {
            flush()
            val indent = line.takeWhile { it == ' ' }.length / 2
            val ordered = Regex("^(\\d+)[.)]\\s+(.*)").find(line.trim())!!
            // The source number is kept and always shown with a '.', so "3) x" yields marker "3."
            // and text "x"; items are not renumbered.
            out += Block.ListItem(true, ordered.groupValues[1] + ".", indent, ordered.groupValues[2])
            i++; continue
        }

        // 普通段落：相邻行合并
        if (para.isNotEmpty()) para.append('\n')
        // Trailing spaces are removed, and lines inside a paragraph are joined with a newline, so
        // the source line breaks stay in the rendered text.
        para.append(line.trimEnd())
        i++
    }
    // Emits the last paragraph when input ends without a blank line.
    flush()
    return out
}

// ---------------------------------------------------------------------------
// 行内渲染
// ---------------------------------------------------------------------------

@Composable
private fun inline(
    text: String,
    sources: List<SearchSource>,
    base: SpanStyle = SpanStyle(),
): AnnotatedString {
    // The primary color is read outside remember and used as a key, so link and mention colors
    // follow theme changes.
    val primary = MaterialTheme.colorScheme.primary
    val codeBg = Ext.c.codeBg
    // Builds the styled text in one left-to-right pass over regex matches, copying the text
    // between matches unchanged.
    return remember(text, sources, primary) {
        buildAnnotatedString {
            // Links use the primary color with no underline.
            val linkStyles = TextLinkStyles(style = SpanStyle(color = primary, textDecoration = TextDecoration.None))
            // 1 粗体 2 删除线 3 行内代码 4 链接（5 网址） 6 引用角标 7 裸链接 8 @成员 9 斜体
            val patterns = Regex(
                """(\*\*.+?\*\*|__.+?__)|(~~.+?~~)|(`[^`\n]+`)|(\[[^\]\n]+]\(([^)\s]+)\))|(\[?ref_\d+]?)""" +
                    """|(https?://[^\s)）\]」]+)|(@[\p{L}\p{N}_]+)|(\*[^*\s][^*\n]*\*)"""
            )
            var cursor = 0
            // When two alternatives could start at the same spot, the earlier group wins, so
            // "**a**" is taken as bold, not italic. Group 5 is nested inside group 4, which is why
            // the branches below test groups 4, 6, 7, 8 and 9.
            patterns.findAll(text).forEach { m ->
                if (m.range.first < cursor) return@forEach
                append(text.substring(cursor, m.range.first))
                val tok = m.value
                when {
                    tok.startsWith("**") || tok.startsWith("__") -> {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            // Removes two marker characters on each side: "**hi**" becomes "hi".
                            append(tok.drop(2).dropLast(2))
                        }
                    }
                    tok.startsWith("~~") -> {
                        withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                            append(tok.drop(2).dropLast(2))
                        }
                    }
                    tok.startsWith("`") -> {
                        withStyle(
                            SpanStyle(
                                fontFamily = FontFamily.Monospace,
                                fontSize = 13.sp,
                                background = codeBg,
                            )
                        ) {
                            // Code spans get one space of padding on each side inside the shaded
                            // background.
                            append(" ${tok.drop(1).dropLast(1)} ")
                        }
                    }
                    m.groups[4] != null -> { // [text](url)
                        // The label is the text between '[' and the first "](". Group 5 holds the
                        // URL, which cannot contain spaces or ')'.
                        val label = tok.substring(1, tok.indexOf("]("))
                        withLink(LinkAnnotation.Url(m.groupValues[5], linkStyles)) {
                            append(label)
                        }
                    }
                    m.groups[6] != null -> { // ref_N → 角标
                        // Optional brackets are stripped before parsing, so "[ref_2]" and "ref_2"
                        // both give 2. The number is one-based and maps to sources[1]; a token
                        // with no matching source is appended unchanged.
                        val idx = tok.trim('[', ']').removePrefix("ref_").toInt()
                        val src = sources.getOrNull(idx - 1)
                        if (src != null) {
                            withLink(LinkAnnotation.Url(src.url, linkStyles)) {
                                withStyle(
                                    SpanStyle(
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        baselineShift = BaselineShift(0.3f),
                                    )
                                ) {
                                    // Renders as a small raised "[2]" that opens the source URL.
                                    append("[${idx}]")
                                }
                            }
                        } else {
                            append(tok)
                        }
                    }
                    // A bare URL ends at whitespace, ')' or one of the listed closing brackets.
                    m.groups[7] != null -> { // 裸链接
                        withLink(LinkAnnotation.Url(tok, linkStyles)) {
                            append(tok)
                        }
                    }
                    // Mentions keep their '@' and consist of letters, digits and underscores.
                    m.groups[8] != null -> { // 强调色
                        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Medium)) {
                            append(tok)
                        }
                    }
                    // Italic needs a character other than a space or '*' right after the opening
                    // '*', and it cannot cross a line break.
                    m.groups[9] != null -> { // italic
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                            append(tok.drop(1).dropLast(1))
                        }
                    }
                    else -> append(tok)
                }
                // Moves the cursor past the token, so the next plain-text slice starts after it.
                cursor = m.range.last + 1
            }
            // Appends any text after the last match.
            if (cursor < text.length) append(text.substring(cursor))
        }
    }
}

// ---------------------------------------------------------------------------
// Composable：MarkdownText
// ---------------------------------------------------------------------------

/**
 * @param sources 搜索结果来源，用于把引用标记渲染成可点击角标。
 * @param maxLines 单条引用的最大行数：Int.MAX_VALUE 表示完整展示；
 *   其它值（如 3）表示折叠，超出行末加省略号，点击可展开/收起。
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    sources: List<SearchSource> = emptyList(),
    color: Color = MaterialTheme.colorScheme.onSurface,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Parsing is remembered per text only, so a change of sources or color re-renders the blocks
    // without parsing them again.
    val blocks = remember(text) { parseBlocks(MathText.plain(text)) }
    val base = MaterialTheme.typography.bodyLarge.copy(color = color)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        blocks.forEach { block ->
            when (block) {
                is Block.Heading -> {
                    // Level 1 is largest; levels 4 to 6 share 15 sp.
                    val size = when (block.level) {
                        1 -> 21.sp; 2 -> 18.sp; 3 -> 16.sp; else -> 15.sp
                    }
                    Text(
                        text = inline(block.text, sources),
                        style = base.copy(
                            fontSize = size,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 28.sp,
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }

                is Block.Para -> Text(text = inline(block.text, sources), style = base)

                is Block.Code -> CodeBlock(block.lang, block.code)

                is Block.Quote -> Row(modifier = Modifier.fillMaxWidth()) {
                    // The accent bar has a fixed 22 dp height, about one text line, however long
                    // the quote is.
                    Box(
                        Modifier
                            .width(3.dp)
                            .height(22.dp)
                            .background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                                RoundedCornerShape(2.dp)
                            )
                    )
                    Spacer(Modifier.width(10.dp))
                    val quote = inline(block.text, sources)
                    val quoteStyle = base.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // 文本变化时重置为折叠
                    var expanded by remember(block.text) { mutableStateOf(false) }
                    // When collapsed, the caller's maxLines applies to each quote on its own. With
                    // the default Int.MAX_VALUE a quote is never truncated and is not clickable.
                    val effectiveMax = if (expanded) Int.MAX_VALUE else maxLines
                    val clickable = maxLines != Int.MAX_VALUE
                    Text(
                        text = quote,
                        style = quoteStyle,
                        maxLines = effectiveMax,
                        overflow = TextOverflow.Ellipsis,
                        modifier = if (clickable)
                            Modifier.clickable { expanded = !expanded }
                        else Modifier,
                    )
                }

                is Block.ListItem -> Row(modifier = Modifier.padding(start = (block.indent * 18).dp)) {
                    // Each depth level adds 18 dp of start padding. The marker has a minimum width
                    // of 18 dp so item text lines up, and ordered markers use the primary color.
                    Text(
                        text = block.marker,
                        style = base.copy(
                            color = if (block.ordered) MaterialTheme.colorScheme.primary else Ext.c.subtle,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        modifier = Modifier.widthIn(min = 18.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(text = inline(block.text, sources), style = base)
                }

                is Block.Table -> TableBlock(block, sources, base)

                // Rule is a data object, so it is matched by value without is.
                Block.Rule -> HorizontalDivider(color = Ext.c.border)
            }
        }
    }
}

@Composable
private fun TableBlock(table: Block.Table, sources: List<SearchSource>, base: TextStyle) {
    // The column count is the largest of the header and all rows. Missing cells render as empty,
    // so ragged rows still line up.
    val cols = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    // 按内容估算每列原始宽度，左右各预留内边距
    val naturalDp = remember(table, cols) {
        (0 until cols).map { c ->
            val samples = buildList {
                add(table.header.getOrElse(c) { "" })
                table.rows.forEach { add(it.getOrElse(c) { "" }) }
            }
            // Example: a column holding "Name" (30) and "北京" (28) has a maximum of 30; adding 24
            // gives 54, which is raised to the 56 minimum.
            val w = samples.maxOf { cellWidth(it) }
            (w + 24f).coerceIn(56f, 520f)
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val avail = maxWidth.value
        // Example: with natural widths 300 and 200 and 250 dp available, the scale is 250/500 and
        // the widths become 150 and 100.
        val sum = naturalDp.sum()
        // 总宽不超过可用区域时保持自然宽度，否则按比例压缩（每列不小于 56，仍超出走横向滚动）
        val widths = if (sum <= avail) naturalDp
        else naturalDp.map { (it * avail / sum).coerceAtLeast(56f) }

        // Scrolling covers tables whose minimum column widths still exceed the available width.
        Box(Modifier.horizontalScroll(rememberScrollState())) {
            Column(
                Modifier
                    .border(1.dp, Ext.c.border, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
            ) {
                Row(Modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
                    repeat(cols) { c ->
                        Text(
                            text = inline(table.header.getOrElse(c) { "" }, sources),
                            style = base.copy(fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
                            modifier = Modifier
                                .width(widths[c].dp)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
                // A divider comes before every body row, separating it from the header or from the
                // row above.
                table.rows.forEach { row ->
                    HorizontalDivider(color = Ext.c.border)
                    Row {
                        repeat(cols) { c ->
                            Text(
                                text = inline(row.getOrElse(c) { "" }, sources),
                                style = base.copy(fontSize = 14.sp),
                                modifier = Modifier
                                    .width(widths[c].dp)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// 估算单元格文本宽度：U+2E80 及以上（CJK 等）每字按 14，其余按 7.5
fun cellWidth(text: String): Float =
    text.sumOf { ch -> if (ch.code >= 0x2E80) 14.0 else 7.5 }.toFloat()

@Composable
internal fun CodeBlock(lang: String, code: String) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes and clears it after 1500 ms, which briefly swaps
    // the icon for a check. A click while already copied does not change the key, so the timer is
    // not extended.
    LaunchedEffect(copied) { if (copied) { delay(1500); copied = false } }
    val lines = remember(code) { code.lines() }
    // More than 30 lines counts as long. A 31-line block shows its line count in the header and
    // starts folded to 20 lines.
    val isLong = lines.size > 30
    // The fold state resets whenever the code changes.
    var expanded by remember(code) { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Ext.c.codeBg)
            .border(1.dp, Ext.c.border, RoundedCornerShape(12.dp))
    ) {
        // 顶栏：语言标签 + 行数 + 复制按钮
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 6.dp, end = 8.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = lang.ifBlank { "" } + if (isLong) "" + lines.size + "" else "",
                color = Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            Row(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable {
                        // Copies the full code, even while it is folded.
                        clipboard.setText(AnnotatedString(code))
                        copied = true
                    }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = if (copied) Ext.c.success else Ext.c.subtle,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    if (copied) "" else "",
                    color = if (copied) Ext.c.success else Ext.c.subtle,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // 代码体：超过 30 行默认折叠，显示前 20 行
        val shown = if (isLong && !expanded) lines.take(20).joinToString("\n") else code
        Box(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = if (isLong) 4.dp else 12.dp)
        ) {
            // The dark palette is used when the background luminance is below one half.
            val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
            // Highlighting is remembered per shown text, language and theme, so expanding a folded
            // block highlights the full code again.
            val highlighted = remember(shown, lang, dark) { highlightCode(shown, lang, dark) }
            // Soft wrap is off, so long lines scroll sideways instead of wrapping.
            Text(
                text = highlighted,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                softWrap = false,
            )
        }
        // The expand/collapse row appears only for long code.
        if (isLong) {
            Text(
                text = if (expanded) "" else "" + lines.size + "",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// 轻量语法高亮（注释 / 字符串 / 数字 / 注解 / 关键字）
// ---------------------------------------------------------------------------
private val codeKeywords = setOf(
    "", "val", "var", "", "else", "for", "while", "", "return", "class", "", "import", "from",
    "function", "const", "let", "true", "false", "null", "None", "True", "False", "nil", "undefined",
    "public", "private", "protected", "internal", "static", "final", "new", "", "catch", "finally",
    "throw", "throws", "", "", "", "when", "object", "interface", "package", "async", "await", "",
    "lambda", "struct", "enum", "match", "case", "break", "continue", "switch", "default", "this",
    "self", "super", "extends", "implements", "override", "suspend", "data", "sealed", "open",
    "abstract", "void", "int", "long", "float", "double", "boolean", "char", "string", "str", "bool",
    "", "", "", "impl", "use", "mod", "", "func", "type", "export", "with", "not", "and", "", "pass",
    "raise", "except", "global", "echo", "then", "", "esac", "select", "insert", "update", "delete",
    "where", "create", "table", "SELECT", "FROM", "WHERE", "INSERT", "UPDATE", "DELETE", "CREATE",
    "TABLE", "JOIN", "ORDER", "", "GROUP", "AND", "", "NOT", "NULL",
)

/**
 * Colors tokens by laying styles over plain code: the whole code is appended once, then each regex
 * match gets a span. Order in the alternation sets precedence (comments, then strings, numbers,
 * annotations and identifiers), and each match consumes its text, so a keyword or quote inside a
 * comment is not styled again.
 */
private fun highlightCode(code: String, lang: String, dark: Boolean): AnnotatedString {
    // 浅色 / 深色各一套配色
    val cComment = if (dark) Color(0xFF7F8C98) else Color(0xFF8A8F98)
    val cString = if (dark) Color(0xFF9ECE6A) else Color(0xFF2E7D32)
    val cNumber = if (dark) Color(0xFFFF9E64) else Color(0xFFB4530A)
    val cKeyword = if (dark) Color(0xFFBB9AF7) else Color(0xFF7C3AED)
    val cAnno = if (dark) Color(0xFF7DCFFF) else Color(0xFF0369A1)

    // 这些语言里 # 开头的片段视为注释
    val hashComment = lang.lowercase() in setOf(
        "python", "", "", "bash", "shell", "", "yaml", "", "toml", "ruby",
        "", "", "powershell", "", "dockerfile", "makefile", "ini", "conf",
    )
    // Every identifier is matched, even when it is not a keyword, so keywords are found only as
    // whole words. '#' comments are added only for the listed languages. Block comments may span
    // lines; the other comment forms run to the end of the line.
    val protect = Regex((if (hashComment) "#.*|" else "") + """//.*|/\*[\s\S]*?\*/|--.*|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'|`[^`]*`|\b\d[\w.]*|@\w+|\b[A-Za-z_]\w*""")

    return buildAnnotatedString {
        append(code)
        for (m in protect.findAll(code)) {
            // The end is exclusive, as addStyle expects.
            val (start, end) = m.range.first to m.range.last + 1
            val tok = m.value
            val style = when {
                tok.startsWith("//") || tok.startsWith("/*") || (hashComment && tok.startsWith("#")) ->
                    SpanStyle(color = cComment, fontStyle = FontStyle.Italic)
                // -- 只在部分语言里算注释
                tok.startsWith("--") -> if (lang.lowercase() in setOf("sql", "", "haskell")) SpanStyle(color = cComment, fontStyle = FontStyle.Italic) else null
                tok.startsWith("\"") || tok.startsWith("'") || tok.startsWith("`") -> SpanStyle(color = cString)
                // Numbers match only at a word start, so the digit in "x1" stays part of the
                // identifier, while "0xFF" and "3.14" are each one number token.
                tok[0].isDigit() -> SpanStyle(color = cNumber)
                tok.startsWith("@") -> SpanStyle(color = cAnno)
                // The lookup is case-sensitive, so "select" and "SELECT" are colored but "Select"
                // is not.
                tok in codeKeywords -> SpanStyle(color = cKeyword, fontWeight = FontWeight.Medium)
                else -> null
            }
            // Tokens with no style, such as plain identifiers, keep the default text color.
            if (style != null) addStyle(style, start, end)
        }
    }
}

/**
 * 从模型回复里提取 <think>推理过程</think>，返回（正文, 推理过程）。没有思考标签则推理为空；
 * 未闭合的 <think> 之后的内容全部算作推理过程。
 */
fun splitThink(content: String): Pair<String, String> {
    // Repeatedly takes the text before the next "<think>" as body and the text up to the following
    // "</think>" as reasoning. Example: "a<think>x</think>b<think>y" gives body "ab" and reasoning
    // "xy"; several sections are joined with no separator.
    val body = StringBuilder()
    val reasoning = StringBuilder()
    var rest = content
    while (true) {
        val start = rest.indexOf("<think>")
        if (start < 0) {
            body.append(rest)
            break
        }
        body.append(rest.substring(0, start))
        // The close tag is searched from the open tag onward, so a "</think>" that comes before
        // any "<think>" stays in the body.
        val end = rest.indexOf("</think>", start)
        if (end >= 0) {
            // 7 and 8 are the lengths of "<think>" and "</think>", so only the tags themselves are
            // skipped.
            reasoning.append(rest.substring(start + 7, end))
            rest = rest.substring(end + 8)
            continue
        }
        reasoning.append(rest.substring(start + 7))
        break
    }
    // Both parts are trimmed; a reply without tags returns its trimmed self as body and an empty
    // reasoning.
    return body.toString().trim() to reasoning.toString().trim()
}

/** parseBlocks 拆出的块级元素。 */
sealed class Block {
    /**
     * parseBlocks only produces levels 1 to 6.
     */
    data class Heading(val level: Int, val text: String) : Block()
    data class Para(val text: String) : Block()
    data class Code(val lang: String, val code: String) : Block()
    data class Quote(val text: String) : Block()
    /**
     * For ordered items, marker holds the source number followed by '.'. indent is the depth in
     * two-space steps.
     */
    data class ListItem(val ordered: Boolean, val marker: String, val indent: Int, val text: String) : Block()
    /**
     * Rows may hold fewer or more cells than the header.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
    /**
     * Rule carries no data, so one shared instance serves every divider.
     */
    data object Rule : Block()
}
