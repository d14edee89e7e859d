/*
 * Draws a card showing how much of a model's context window the prompt tokens fill, as a
 * percentage, a bar, a used/window count and a hint line. The window comes from
 * KnownContext.windowOf and the measured capacity from contextOk, where zero means unknown or
 * unmeasured. tokenText shortens counts, and lastContext returns the newest positive prompt count
 * from the given AI senders, else 0.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.KnownContext
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.Role

/**
 * 上下文窗口用量条:已用 token 占上限(KnownContext.windowOf)的比例;
 * 超过实测扛得住的量(contextOk)时标红。
 */
@Composable
fun ContextBar(used: Int, model: ModelInfo?, local: Boolean = true) {
    val window = KnownContext.windowOf(model)
    // A null model or a missing measurement gives 0, which switches off the over-limit red.
    val ok = model?.contextOk ?: 0
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("上下文窗口", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Multiplying as Long keeps used*100 from overflowing Int: 5000 used of 128000 gives
            // 500000/128000 = 3%, and usage past the window caps at 100%.
            Text(
                if (window > 0) "已使用 ${(used * 100L / window).coerceAtMost(100)}%" else "上限未知",
                style = MaterialTheme.typography.bodyMedium, color = Ext.c.subtle,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Clamping keeps a negative or over-window count inside the track.
        val frac = if (window > 0) (used.toFloat() / window).coerceIn(0f, 1f) else 0f
        // Red depends on the measured capacity, not the window, so usage can be under the window
        // and still be over.
        val over = ok > 0 && used > ok
        val barColor = if (over) MaterialTheme.colorScheme.error else Color(0xFFF5B324)
        // The track is the bar color at 30% alpha, and the inner box fills frac of its width.
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(barColor.copy(alpha = 0.3f))) {
            Box(modifier = Modifier.fillMaxWidth(frac).height(10.dp).clip(RoundedCornerShape(5.dp)).background(barColor))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            (if (used > 0) tokenText(used) else "还没用") + (if (window > 0) "/" + tokenText(window) else "") + " 个 token",
            style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle,
        )
        Text(
            when {
                ok > 0 -> "测过扛得住约 ${tokenText(ok)}" + if (over) "，这次超了：可能答非所问、忘了前面的" else "，精简模式按这个带前面的聊天"
                local -> "还没测过扛得住多少：到 AI 成员里点「测上下文」"
                window > 0 -> "上限是官方文档写的；越往前的内容模型越容易忽略，不是塞满也一样好用"
                else -> "官方文档没查到这个模型的上限"
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (over) MaterialTheme.colorScheme.error else Ext.c.subtle,
        )
    }
}

/**
 * Whole multiples print with no decimals and others with one: 2000 gives 2k, 1500 gives 1.5k and
 * 2500000 gives 2.5M.
 */
fun tokenText(n: Int): String = when {
    n >= 1_000_000 -> "${if (n % 1_000_000 == 0) n / 1_000_000 else "%.1f".format(n / 1_000_000.0)}M"
    n >= 1_000 -> "${if (n % 1_000 == 0) n / 1_000 else "%.1f".format(n / 1_000.0)}k"
    else -> "$n"
}

/** 最近一条来自 senderIds 的 AI 回复的 prompt token */
fun lastContext(messages: List<Message>, senderIds: Set<String>): Int =
    messages.lastOrNull { it.role == Role.AI && it.senderId in senderIds && (it.usage?.lastPrompt ?: 0) > 0 }
        ?.usage?.lastPrompt ?: 0
