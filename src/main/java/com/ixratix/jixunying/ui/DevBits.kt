/*
 * Builds the small Compose pieces of a conversation screen: chips for background commands with an
 * output dialog, @file mention completion, a slash-command picker and a to-do progress card.
 * Text-field values flow in through atQuery and slashQuery, whose results key the backend lookups
 * in rememberFileSuggestions and rememberSlashCommands. Their lists feed FileSuggestList and
 * SlashList, and a pick goes back through insertAt or expandSlash to rewrite or send the text.
 * Remembered state is keyed on the conversation id, so switching conversations resets suggestions,
 * commands and the open output dialog.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixratix.jixunying.model.BackgroundProc
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun BackgroundBar(ctl: AppController, conv: Conversation) {
    // Nothing is composed when the conversation has no background entries, so the bar takes no
    // space.
    val procs = conv.background
    if (procs.isEmpty()) return
    val platform = LocalPlatform.current
    // Keyed on conv.id so the open output dialog closes when another conversation is shown.
    var viewing by remember(conv.id) { mutableStateOf<BackgroundProc?>(null) }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
    ) {
        // Only the last six entries get chips; older ones stay in the list but are not reachable
        // from here.
        procs.takeLast(6).forEach { proc ->
            Row(
                Modifier.clip(RoundedCornerShape(50))
                    .border(1.dp, Ext.c.border, RoundedCornerShape(50))
                    .padding(start = 10.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status dot: success colour while the process is running, subtle colour once it
                // has stopped.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (proc.running) Ext.c.success else Ext.c.subtle))
                Spacer(Modifier.width(6.dp))
                // The command is cut to 36 characters first; the ellipsis only applies if that
                // text is still wider than 260 dp.
                Text(
                    proc.command.take(36), style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.widthIn(max = 260.dp),
                )
                // The open-link button appears only when the entry carries a non-blank URL, which
                // is handed to the platform to open.
                if (proc.url.isNotBlank())
                    TextButton({ platform.openUrl(proc.url) }, content = ComposableSingletonsDevBits.open)
                // Stores this entry as the one to view, which makes the dialog below appear.
                TextButton({ viewing = proc }, content = ComposableSingletonsDevBits.output)
                if (proc.running)
                    // Stop is offered only for running entries and goes through ctl.run as a
                    // BgStop command for this conversation and process id.
                    TextButton({ ctl.run(Command.BgStop(conv.id, proc.id)) }, content = ComposableSingletonsDevBits.stop)
            }
        }
    }
    // The dialog is composed only while an entry is selected; onClose clears the selection to
    // dismiss it.
    viewing?.let { proc ->
        BackgroundOutputDialog(ctl, conv, proc, onClose = { viewing = null })
    }
}

/** Output of a background command (last part only), re-fetchable on demand. */
@Composable
private fun BackgroundOutputDialog(ctl: AppController, conv: Conversation, proc: BackgroundProc, onClose: () -> Unit) {
    // Placeholder shown until the first fetch finishes; it is not reset on later refreshes, so old
    // output stays visible until new output arrives.
    var output by remember { mutableStateOf("正在取…") }
    // Bumping this counter is the only way to refetch: it changes the LaunchedEffect key, which
    // restarts the fetch.
    var ticker by remember { mutableStateOf(0) }
    LaunchedEffect(ticker) {
        // Runs once on first composition with ticker 0, then once per refresh press.
        val r = ctl.backend.call(Command.BgOutput(conv.id, proc.id))
        // A successful but blank reply shows a "no output yet" notice; a failed reply shows the
        // backend message instead.
        output = if (r.ok) r.data.ifBlank { "（还没有输出）" } else r.message
    }
    AppDialog(
        "后台命令的输出", onClose, 720.dp,
        {
            // Refresh increments ticker rather than calling the backend directly, so the fetch
            // stays inside the effect's coroutine.
            TextButton({ ticker += 1 }, content = ComposableSingletonsDevBits.refresh)
            Button(onClose, content = ComposableSingletonsDevBits.ok)
        },
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Header lines: the command, then its working directory, then the URL only when one is
            // set.
            Text(proc.command + "\n在 " + proc.cwd + (if (proc.url.isNotBlank()) "\n网址 " + proc.url else ""),
                style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                    .verticalScroll(rememberScrollState()).padding(10.dp),
            ) {
                SelectionContainer {
                    // Only the last 20000 characters are rendered, keeping the newest output for
                    // long logs; selection lets the user copy it.
                    Text(output.takeLast(20000), style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// @file mentions
// ---------------------------------------------------------------------------

/** The partial path after the '@' preceding the cursor, if the cursor is inside a mention. */
fun atQuery(v: TextFieldValue): String? {
    // The cursor position is clamped into the text so an out-of-range selection cannot break the
    // substring.
    val before = v.text.substring(0, v.selection.start.coerceIn(0, v.text.length))
    // Only the last '@' counts: it must start the text or follow whitespace, and nothing after it
    // may be whitespace. "see @src/ma" gives index 4; "a@b" fails because 'a' precedes the '@'.
    val at = before.lastIndexOf('@').takeIf { idx ->
        idx >= 0 && (idx == 0 || before[idx - 1].isWhitespace()) && !before.substring(idx + 1).any(Char::isWhitespace)
    } ?: return null
    val q = before.substring(at + 1)
    // Queries longer than 60 characters are treated as no mention, so no suggestions are fetched.
    return q.takeIf { it.length <= 60 }
}

/** Replace the open '@query' with @path (quoted if it has whitespace) + a trailing space. */
fun insertAt(v: TextFieldValue, path: String): TextFieldValue {
    // Uses selection.start, so any selected text after it is kept, not replaced.
    val cursor = v.selection.start.coerceIn(0, v.text.length)
    val before = v.text.substring(0, cursor)
    // Expects an '@' before the cursor, as when atQuery has just returned a query for this same
    // value.
    val at = before.lastIndexOf('@')
    // Paths with whitespace are wrapped in double quotes so the mention stays one token.
    val token = if (path.any(Char::isWhitespace)) "\"$path\"" else path
    // Everything from the '@' to the cursor is replaced. For "see @src/ma" and path "src/main.kt"
    // the result is "see @src/main.kt " followed by the rest of the text.
    val newText = v.text.substring(0, at) + "@" + token + " " + v.text.substring(cursor)
    // The +2 covers the '@' and the trailing space: 4 + 11 + 2 = 17, just after the space in the
    // example above.
    val newCursor = at + token.length + 2
    return TextFieldValue(newText, TextRange(newCursor))
}

@Composable
fun rememberFileSuggestions(ctl: AppController, convId: String, query: String?): List<String> {
    // Keyed on convId so suggestions from another conversation are dropped at once.
    var matches by remember(convId) { mutableStateOf(emptyList<String>()) }
    // The effect restarts whenever the query changes, cancelling the pending delay, so only a
    // query left unchanged for 200 ms reaches the backend.
    LaunchedEffect(convId, query) {
        // Null means the cursor left the mention; the list is cleared immediately without a
        // backend call.
        if (query == null) { matches = emptyList(); return@LaunchedEffect }
        delay(200)   // light debounce while typing
        val r = ctl.backend.call(Command.FileSuggest(convId, query))
        // The reply must be a JSON array of primitives; any parse or cast failure yields an empty
        // list, which hides the popup.
        matches = runCatching {
            (Json.parseToJsonElement(r.data) as JsonArray).map { (it as JsonPrimitive).content }
        }.getOrDefault(emptyList())
    }
    return matches
}

@Composable
fun FileSuggestList(files: List<String>, onPick: (String) -> Unit) {
    // An empty list composes nothing, so the popup vanishes when there are no matches.
    if (files.isEmpty()) return
    Surface(
        Modifier.padding(bottom = 6.dp).widthIn(max = 520.dp),
        shape = RoundedCornerShape(12.dp), shadowElevation = 6.dp,
        border = BorderStroke(1.dp, Ext.c.border),
    ) {
        // The list scrolls inside a box capped at 260 dp, so long result sets do not push the
        // input off screen.
        Column(Modifier.padding(4.dp).heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
            files.forEach { path ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onPick(path) }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bold part is the file name after the last '/' or '\', so both path
                    // styles show a short name; the full path follows in small text.
                    Text(path.substringAfterLast('/').substringAfterLast('\\'),
                        style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    Text(path, style = MaterialTheme.typography.labelSmall, color = Ext.c.subtle,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// /command picker
// ---------------------------------------------------------------------------

/** Slash query = the command name typed after a leading '/', for single-line input only. */
fun slashQuery(v: TextFieldValue): String? {
    val t = v.text
    // Only text starting with '/' and holding no newline can be a slash command.
    if (!t.startsWith("/") || t.contains('\n')) return null
    val q = t.drop(1).substringBefore(' ')
    // Returns the name only while no space has been typed: "/comm" gives "comm", "/comm arg" gives
    // null, and "/" alone gives an empty query.
    return if (t.length == 1 + q.length) q else null   // still typing the command name
}

@Composable
fun rememberSlashCommands(ctl: AppController, convId: String): List<SlashItem> {
    // Keyed on convId so another conversation's commands are not shown while the new list loads.
    var items by remember(convId) { mutableStateOf(emptyList<SlashItem>()) }
    // Fetched once per conversation; typing does not refetch, so filtering by the typed name has
    // to happen on this list.
    LaunchedEffect(convId) {
        val r = ctl.backend.call(Command.SlashList(convId))
        items = runCatching {
            (Json.parseToJsonElement(r.data) as JsonArray).map {
                val o = it as JsonObject
                // Missing or non-primitive fields become empty strings, so an incomplete entry
                // still produces an item instead of failing the whole list.
                fun s(k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
                // Any entry that is not a JSON object, or an unparsable reply, makes the whole
                // list empty.
                SlashItem(s("name"), s("description"), s("text"), s("source"))
            }
        }.getOrDefault(emptyList())
    }
    return items
}

/** The text to send for a picked command: $ARGUMENTS substituted, else args appended. */
fun expandSlash(item: SlashItem, args: String) =
    if (item.text.contains("\$ARGUMENTS")) item.text.replace("\$ARGUMENTS", args.trim()).trim()
    else item.text.trim() + (if (args.isBlank()) "" else "\n\n" + args.trim())

@Composable
fun SlashList(items: List<SlashItem>, onPick: (SlashItem) -> Unit) {
    // Composes nothing for an empty list, so the picker hides itself.
    if (items.isEmpty()) return
    Surface(
        Modifier.padding(bottom = 6.dp).widthIn(max = 560.dp),
        shape = RoundedCornerShape(12.dp), shadowElevation = 6.dp,
        border = BorderStroke(1.dp, Ext.c.border),
    ) {
        Column(Modifier.padding(4.dp).heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
            items.forEach { command ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onPick(command) }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The description takes the remaining width (weight 1) and is ellipsized,
                    // which keeps the source label visible at the right edge.
                    Text("/" + command.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    Text(command.description, style = MaterialTheme.typography.labelSmall, color = Ext.c.subtle,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(command.source, style = MaterialTheme.typography.labelSmall, color = Ext.c.subtle)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// To-do card
// ---------------------------------------------------------------------------

@Composable
fun TodoCard(lines: String) {
    // Lines of three characters or fewer are dropped; the rest are expected in the form "[m]
    // text".
    val items = lines.lines().filter { it.length > 3 }
    if (items.isEmpty()) return
    // Only lines starting exactly with "[x]" count as done. With "[x] a", "[>] b" and "[ ] c" the
    // header reads 1 / 3.
    val done = items.count { it.startsWith("[x]") }
    Column(
        Modifier.padding(bottom = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .border(1.dp, Ext.c.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text("待办 · $done / ${items.size}", style = MaterialTheme.typography.labelMedium,
            color = Ext.c.subtle)
        items.forEach { line ->
            val mark = line.substring(1, 2); val text = line.substring(3).trim()
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // "x" shows a tick in the success colour with struck-through text, ">" shows an
                // arrow in the primary colour, and any other mark shows an open circle.
                Text(when (mark) { "x" -> "✓"; ">" -> "▶"; else -> "○" },
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(18.dp),
                    color = when (mark) { "x" -> Ext.c.success; ">" -> MaterialTheme.colorScheme.primary; else -> Ext.c.subtle })
                Text(text, style = MaterialTheme.typography.bodySmall,
                    color = when (mark) { "x" -> Ext.c.subtle; ">" -> MaterialTheme.colorScheme.onSurface; else -> MaterialTheme.colorScheme.onSurfaceVariant },
                    textDecoration = if (mark == "x") TextDecoration.LineThrough else null)
            }
        }
    }
}
