/*
 * Holds fixed Compose content lambdas as top-level values, so screens can pass the same instance
 * into slot parameters instead of building a new lambda at each call. Lambdas with a RowScope
 * receiver fit slots typed RowScope.() -> Unit, such as a Material 3 Button's content. The others
 * take no receiver.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The content description gives screen readers a label, since the icon shows no text of its own.
 */
internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Menu, contentDescription = "菜单")
}
/**
 * The sign is the Unicode minus character, not an ASCII hyphen.
 */
internal val minusText: @Composable RowScope.() -> Unit = {
    Text("−")
}
internal val plusText: @Composable RowScope.() -> Unit = {
    Text("＋")
}
internal val realPersonText: @Composable () -> Unit = {
    Text("🙋 真人")
}
internal val randomText: @Composable () -> Unit = {
    Text("随机")
}
/**
 * The error color is read from the theme when this is composed, so it follows whichever color
 * scheme is in effect where the slot is placed.
 */
internal val stopText: @Composable RowScope.() -> Unit = {
    Text("停掉", color = MaterialTheme.colorScheme.error)
}
internal val heartTalkText: @Composable RowScope.() -> Unit = {
    Text("看心里话")
}
internal val playAgainText: @Composable RowScope.() -> Unit = {
    Text("再开一局")
}
internal val finishedHoldScreenText: @Composable RowScope.() -> Unit = {
    Text("看完了，挡住屏幕")
}
internal val retryText: @Composable RowScope.() -> Unit = {
    Text("重试")
}
internal val skipText: @Composable RowScope.() -> Unit = {
    Text("跳过")
}
internal val nextStepText: @Composable RowScope.() -> Unit = {
    Text("下一步")
}
internal val sayText: @Composable RowScope.() -> Unit = {
    Text("说")
}
internal val saidDoneText: @Composable RowScope.() -> Unit = {
    Text("说完了")
}
internal val passText: @Composable RowScope.() -> Unit = {
    Text("过")
}
internal val antidoteText: @Composable RowScope.() -> Unit = {
    Text("🧪 用解药救")
}
internal val noNeedTonightText: @Composable RowScope.() -> Unit = {
    Text("今晚都不用")
}
internal val notSendTonightText: @Composable RowScope.() -> Unit = {
    Text("今晚先不送")
}
internal val startRoundText: @Composable RowScope.() -> Unit = {
    Text("开一局")
}
