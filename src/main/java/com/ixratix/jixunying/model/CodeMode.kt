/*
 * The three Code-mode levels, each with a display label.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** Code 模式的档位。 */
@Serializable
enum class CodeMode {
    /**
     * Adding a level needs a new label branch, because the when is exhaustive.
     */
    MANUAL, ACCEPT_EDITS, PLAN;
    /** 档位显示用的名字。 */
    val label get() = when (this) {
        MANUAL -> "手动"
        ACCEPT_EDITS -> "接受编辑"
        PLAN -> "计划"
    }
}
