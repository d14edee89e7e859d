/*
 * Holds the app's theme and shared display formatting. AppTheme picks light or dark Material
 * colours and provides the matching ExtraColors through LocalExtra. dateText and formatTime render
 * epoch milliseconds at a fixed UTC+8 offset, and formatSize renders byte counts.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 聊天内容的最大宽度（宽屏居中）。 */
val CHAT_MAX_WIDTH: Dp = 820.dp

/**
 * formatTime uses this as "now" when deciding how much of the date to show.
 */
fun nowMillis(): Long = System.currentTimeMillis()

/**
 * A fixed +8 offset with no daylight rules, so output does not depend on the device's time zone.
 */
private val beijing = java.time.ZoneOffset.ofHours(8)

/** 北京时间的日期：2026年1月5日。 */
fun dateText(ms: Long): String = java.time.Instant.ofEpochMilli(ms).atOffset(beijing).let { "${it.year}年${it.monthValue}月${it.dayOfMonth}日" }

/** 北京时间的时刻：今天只写时分，今年写月日，更早写全。 */
fun formatTime(ms: Long): String {
    // Both the given time and now are taken at the same offset, so the day and year comparisons
    // below agree with the text that is printed.
    val t = java.time.Instant.ofEpochMilli(ms).atOffset(beijing)
    val now = java.time.Instant.ofEpochMilli(nowMillis()).atOffset(beijing)
    // Zero-padded, so 9:05 prints as "09:05".
    val hm = "%02d:%02d".format(t.hour, t.minute)
    return when {
        // Same day gives "09:05". Same year gives "3月7日 09:05". Otherwise the full dateText comes
        // before the time.
        t.toLocalDate() == now.toLocalDate() -> hm
        t.year == now.year -> "${t.monthValue}月${t.dayOfMonth}日 $hm"
        else -> "${dateText(ms)} $hm"
    }
}

/**
 * Reads outside AppTheme get the light palette.
 */
val LocalExtra = staticCompositionLocalOf { lightExtra }

private val lightExtra = ExtraColors(
    sidebar = Color(0xFFF4F5F8), sidebarSelected = Color(0xFFE3E6EE), userBubble = Color(0xFF4F5BEB),
    onUserBubble = Color.White, border = Color(0xFFE2E4EA), subtle = Color(0xFF7A7F8C),
    codeBg = Color(0xFFF3F4F7), success = Color(0xFF16A34A), warning = Color(0xFFD97706), canvas = Color(0xFFFAFAFC),
)
private val darkExtra = ExtraColors(
    sidebar = Color(0xFF15161C), sidebarSelected = Color(0xFF262833), userBubble = Color(0xFF4F5BEB),
    onUserBubble = Color.White, border = Color(0xFF2C2E38), subtle = Color(0xFF9096A3),
    codeBg = Color(0xFF1B1C24), success = Color(0xFF4ADE80), warning = Color(0xFFFBBF24), canvas = Color(0xFF101117),
)

/** 主题：Material 3 配色 + 本应用的补充色（Ext.c）。darkMode 为 null 时跟随系统。 */
@Composable
fun AppTheme(darkMode: Boolean?, content: @Composable () -> Unit) {
    // An explicit true or false overrides the system setting.
    val dark = darkMode ?: isSystemInDarkTheme()
    val scheme = if (dark) darkColorScheme(primary = Color(0xFF8B93FF), background = Color(0xFF101117), surface = Color(0xFF17181F))
        else lightColorScheme(primary = Color(0xFF4F5BEB), background = Color(0xFFFAFAFC), surface = Color.White)
    // Being a static local, changing the provided palette recomposes the whole content.
    CompositionLocalProvider(LocalExtra provides if (dark) darkExtra else lightExtra) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** 文件大小：B / KB / MB。 */
fun formatSize(n: Long): String = when {
    // 1 shl 20 is 1048576, shown with one decimal, for example 1572864 → "1.5 MB".
    n >= 1 shl 20 -> "%.1f MB".format(n / 1048576.0)
    // Integer division truncates, so 1536 → "1 KB" and 1048575 → "1023 KB".
    n >= 1 shl 10 -> "${n / 1024} KB"
    else -> "$n B"
}
