package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「返回外观」文字按钮内容。 */
private val backButton: @Composable RowScope.() -> Unit = {
    Text("‹ 返回外观")
}

/** 「恢复默认」描边按钮内容。 */
private val resetDefaultButton: @Composable RowScope.() -> Unit = {
    Text("恢复默认")
}

/** 「复制参数」描边按钮内容。 */
private val copyParamsButton: @Composable RowScope.() -> Unit = {
    Text("复制参数")
}

/** 本地预设「应用」描边按钮内容。 */
private val applyButton: @Composable RowScope.() -> Unit = {
    Text("应用")
}

/** 本地预设「改名」文字按钮内容。 */
private val renameButton: @Composable RowScope.() -> Unit = {
    Text("改名")
}

/** 本地预设「删除」文字按钮内容，使用错误色。 */
private val deleteButton: @Composable RowScope.() -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

/** 「把现在的存成新预设」按钮内容。 */
private val saveAsPresetButton: @Composable RowScope.() -> Unit = {
    Text("把现在的存成新预设")
}

/** 「取消」文字按钮内容。 */
private val cancelButton: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/** 「确定」按钮内容。 */
private val confirmButton: @Composable RowScope.() -> Unit = {
    Text("确定")
}
