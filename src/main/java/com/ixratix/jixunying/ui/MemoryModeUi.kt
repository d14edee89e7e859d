/*
 * Draws the memory-mode toggle in two layouts, a round icon button when compact and a bordered
 * pill with the mode name otherwise. The mode string drives every visual: tint, fill, border, the
 * icon chosen by glyph, and the animated swap of content. One interaction source feeds both the
 * click handler and the press-scale spring. The graphics layer multiplies that press scale by a
 * pop animation that restarts on each mode change. The internal size constants let the compact
 * layout line up with other round buttons in the module.
 */
package com.ixratix.jixunying.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * 记忆模式切换按钮：点一下换到另一档，图标随档位切换。
 * compact 时是圆形图标按钮，否则是带档位名的胶囊。
 */
@Composable
fun MemoryModeToggle(
    mode: String,
    compact: Boolean,
    /** 点一下会换成的档位（[MemoryModes.other]），写进无障碍描述。 */
    next: String = MemoryModes.other(mode),
    onToggle: () -> Unit,
) {
    // 回忆模式用品牌色点亮，其余档位保持柔和——一眼看出"当前有没有在回忆"。
    val primary = MaterialTheme.colorScheme.primary
    // Only the exact string "recall" counts as active; every other value, including unrecognised
    // ones, gets the muted styling.
    val active = mode == "recall"
    // Any string other than "recall" or "off" falls through to the onSurfaceVariant tint and the
    // LibraryBooks icon.
    val off = mode == "off"
    // 按下去明显缩一圈、松开弹回。
    val src = remember { MutableInteractionSource() }
    // Sharing src with clickable lets pressed follow real touches; because indication is null,
    // this scaling is the only press feedback.
    val pressed by src.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.84f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "press",
    )
    // 切完档那一弹：从 1.22 弹回 1.0，叠乘到按压缩放之上。
    val pop = remember { Animatable(1f) }
    // Keyed on mode, so the effect runs on first composition as well as on every change. A change
    // that arrives mid-bounce cancels the running coroutine, and the pop restarts from 1.22.
    LaunchedEffect(mode) {
        pop.snapTo(1.22f)
        // The low damping ratio makes the scale overshoot below 1 before settling. Pressing during
        // the first frame gives 0.84 × 1.22 ≈ 1.02 overall.
        pop.animateTo(1f, spring(dampingRatio = 0.32f, stiffness = 420f))
    }
    // The when branches are checked in order, so active wins; active and off can never both be
    // true.
    val tint by animateColorAsState(
        when {
            active -> primary
            off -> Ext.c.subtle
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }, label = "tint",
    )
    // Only the active fill is derived from the brand colour; off and the other modes share
    // composerFill().
    val fill by animateColorAsState(
        if (active) primary.copy(alpha = 0.16f) else composerFill(), label = "fill",
    )
    // 引导层用 "memory" 找到这颗按钮；按压和切档两段缩放叠乘。
    val guided = Modifier.guideTarget("memory")
        .graphicsLayer { val s = pressScale * pop.value; scaleX = s; scaleY = s }
    // 无障碍：当前档位 + 点一下会换成的档位（[MemoryModes.name]）。
    val desc = "记忆：${MemoryModes.name(mode)}（点一下换成${MemoryModes.name(next)}）"
    // 档位切换：新内容从下方弹入并放大淡入，旧内容向上滑出并缩小淡出。
    val swap: AnimatedContentTransitionScope<String>.() -> ContentTransform = {
        (slideInVertically(spring(dampingRatio = 0.55f, stiffness = 500f)) { it } +
            fadeIn() + scaleIn(initialScale = 0.6f)) togetherWith
            (slideOutVertically { -it } + fadeOut() + scaleOut(targetScale = 0.6f))
    }
    if (compact) {
        Box(
            guided
                .size(phoneButton)
                .clip(CircleShape)
                .background(fill)
                .clickable(interactionSource = src, indication = null, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // AnimatedContent keeps the outgoing icon composed with its old mode m while the new
            // one enters, so each uses glyph(m) rather than the outer mode.
            AnimatedContent(mode, transitionSpec = swap, label = "icon") { m ->
                Icon(glyph(m), desc, Modifier.size(phoneGlyph), tint = tint)
            }
        }
    } else {
        // The border is drawn only in the pill layout; the compact circle relies on its fill
        // alone.
        val border = if (active) primary.copy(alpha = 0.45f) else Ext.c.border
        Row(
            guided
                .clip(RoundedCornerShape(50))
                .background(fill)
                .border(1.dp, border, RoundedCornerShape(50))
                .clickable(interactionSource = src, indication = null, onClick = onToggle)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the name sit in one Row inside the transition, so they slide and scale
            // as a single unit.
            AnimatedContent(mode, transitionSpec = swap, label = "chip") { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(glyph(m), desc, Modifier.size(15.dp), tint = tint)
                    Spacer(Modifier.width(4.dp))
                    // With softWrap off and one line at most, a long mode name cannot grow the
                    // pill taller.
                    Text(
                        MemoryModes.name(m),
                        color = tint,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** 手机输入框旁一颗圆按钮的大小和里面图标的大小。 */
internal val phoneButton = 36.dp
/**
 * Used only by the compact layout here; it is internal so other files can size their glyphs to
 * match.
 */
internal val phoneGlyph = 20.dp

/**
 * Every string that is neither "recall" nor "off" maps to LibraryBooks.
 */
private fun glyph(mode: String): ImageVector = when (mode) {
    "recall" -> Icons.Rounded.Psychology
    "off" -> Icons.Rounded.Block
    else -> Icons.Rounded.LibraryBooks
}
