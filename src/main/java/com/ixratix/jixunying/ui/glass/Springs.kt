package com.ixratix.jixunying.ui.glass

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * 全局弹簧参数集中管理
 */
object Springs {
    /** 弹出：中等阻尼、较低刚度 */
    fun <T> pop(): SpringSpec<T> = spring(dampingRatio = 0.72f, stiffness = 380f)

    /** 利落：较高阻尼、高刚度 */
    fun <T> snappy(): SpringSpec<T> = spring(dampingRatio = 0.80f, stiffness = 700f)

    /** 按压：低阻尼、很高刚度 */
    fun <T> press(): SpringSpec<T> = spring(dampingRatio = 0.5f, stiffness = 1500f)

    /** 入场 */
    fun <T> entrance(): SpringSpec<T> = spring(dampingRatio = 0.75f, stiffness = 400f)
}
