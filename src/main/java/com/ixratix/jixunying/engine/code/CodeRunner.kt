package com.ixratix.jixunying.engine.code

import java.io.File

/**
 * 执行端口：在 [dir] 里用 [shell]（默认 powershell）跑 [command]，
 * 超时 [timeoutSec] 秒，输出最多 [maxChars] 字符。
 * 后台进程相关方法默认不支持（返回 false / null）。
 */
interface CodeRunner {
    suspend fun run(
        command: String, dir: File, shell: String = "powershell",
        timeoutSec: Int = 300, maxChars: Int = 30000,
    ): CodeRunResult

    /** 以 [id] 启动后台进程；不支持时返回 false */
    fun startBackground(id: String, command: String, dir: File, shell: String = "powershell"): Boolean = false
    /** 后台进程的输出快照；不支持时返回 null */
    fun backgroundOutput(id: String, maxChars: Int = 12000): String? = null
    /**
     * These defaults report nothing running and nothing stopped, so runners without background
     * support need no overrides.
     */
    fun backgroundAlive(id: String): Boolean = false
    fun stopBackground(id: String): Boolean = false
    fun stopAllBackground() {}
}
