/*
 * Lists the background choices a preview offers, each with its label.
 */
package com.ixratix.jixunying.ui

/**
 * 预览能选的背景。
 */
enum class PreviewBg(val label: String) {
    WALLPAPER("现在的背景"),
    GRADIENT("彩色渐变"),
    SOLID("纯色"),
    TEXT("文字"),
}
