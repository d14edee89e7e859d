/*
 * Enumerates five targets, each paired with a fixed display label.
 */
package com.ixratix.jixunying.model

enum class GlassTarget(val label: String) {
    SIDEBAR("侧栏"),
    BAR("顶栏和输入框"),
    CARD("设置卡片"),
    CONTROL("按钮和开关"),
    DIALOG("弹窗")
}
