/*
 * Serializable snapshot of a segment computation's progress and settings, which text turns into
 * one Chinese status line.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class SemanticPart(
    val done: Int = 0,
    val total: Int = 0,
    val running: Boolean = false,
    val error: String = "",
    val platform: String = "",
    val model: String = "",
    val dim: Int = 0,
    val builtAt: Long = 0,
    val stale: Boolean = false
) {
    /**
     * The branches are checked in order, so an error outranks stale and running, and 0 of 0
     * segments reads as never computed.
     */
    val text get() = when {
        error.isNotBlank() -> "出错：$error"
        stale -> "以前是用 $model 算的，和现在选的不一样：点「重新算一遍」才能按意思搜（会再花一次钱），现在先按字面搜"
        running -> "正在算 $done / $total 段"
        done == 0 && total == 0 -> "还没算过"
        done >= total -> "算好了（${done} 段）"
        else -> "算了 $done / $total 段"
    }
}
