/*
 * Two-value serializable search mode; renaming a constant changes its encoded form.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 搜索模式。
 *
 * - AUTO：自动模式
 * - ENGINE_ONLY：仅搜索模式
 */
@Serializable
enum class SearchMode {
    AUTO,
    ENGINE_ONLY
}
