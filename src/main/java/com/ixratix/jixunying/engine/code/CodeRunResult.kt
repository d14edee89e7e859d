package com.ixratix.jixunying.engine.code

/**
 * CodeRunner 的结果载体：退出码（拿不到时为 null）、输出、是否超时 / 截断、耗时毫秒。
 */
class CodeRunResult(
    val exitCode: Int?,
    val output: String,
    val timedOut: Boolean = false,
    val truncated: Boolean = false,
    /** 本轮被结束掉的后台进程 id（前台一次性运行 → 空） */
    val killed: List<Long> = emptyList(),
    val millis: Long = 0L
)
