/*
 * Starts compactIfLong on the engine's scope and returns without waiting, dropping any exception
 * it throws.
 */
package com.ixratix.jixunying.engine

import kotlinx.coroutines.launch

/**
 * 后台试一次自动压缩；失败忽略。
 */
internal fun Engine.compactLater(convId: String) {
    scope.launch { runCatching { compactIfLong(convId) } }
}
