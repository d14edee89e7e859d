package com.ixratix.jixunying.ui.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ixratix.jixunying.model.GlassTuning
import com.kyant.backdrop.Backdrop

/**
 * 环境上下文：把壁纸画笔、玻璃调参、主题打包给组件树。
 *
 * - [paint]：背景画笔，默认按 [dark] 绘制壁纸。
 * - [dark]：是否深色模式，由外部传入。
 */
class GlassEnv(
    val backdrop: Backdrop?,
    val on: Boolean,
    val dark: Boolean,
    val tuning: GlassTuning = GlassTuning(),
    val paint: DrawScope.() -> Unit = { drawWallpaper(dark) },
)
