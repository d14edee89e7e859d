/*
 * Enumerates background modes, each paired with a Chinese label for display.
 */
package com.ixratix.jixunying.model

/** 背景模式 */
enum class BgMode(val label: String) {
    DEFAULT("默认"),
    SOLID("纯色"),
    GRADIENT("渐变"),
    IMAGE("图片"),
}
