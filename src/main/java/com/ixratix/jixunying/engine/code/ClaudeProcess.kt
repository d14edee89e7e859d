/*
 * Runs a command as a child process whose environment is exactly the given map, exposes its stdout
 * as a channel of lines, and writes lines to its stdin. Two daemon threads drain the output:
 * stdout goes into the channel and stderr into a capped buffer. close() shuts stdin, force-kills
 * descendants through reflection, then kills the process itself.
 */
package com.ixratix.jixunying.engine.code

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import java.io.BufferedWriter
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

/**
 * 一个 claude 子进程 + 它的 stdout 行通道 + 向 stdin 写一行的能力。
 * 关闭时整树 kill（用 ProcessHandle 反射，确保 .cmd 包装器派生的子进程也不残留）。
 */
class ClaudeProcess(command: List<String>, dir: File, env: Map<String, String>) : AutoCloseable {

    private val process: Process
    /**
     * Unlimited capacity, so the stdout thread never blocks on a slow consumer; it closes the
     * channel at end of output, which ends consumers' iteration.
     */
    val lines = Channel<String>(Channel.UNLIMITED)
    /**
     * The stderr thread stops appending once this passes 8000 chars; it is locked because that
     * thread and stderrTail touch it concurrently.
     */
    private val err = StringBuilder()
    private val writer: BufferedWriter

    init {
        val pb = ProcessBuilder(command).directory(dir)
        // Cleared first so the child sees only the supplied env entries, none inherited from this
        // JVM.
        pb.environment().clear()
        pb.environment().putAll(env)
        process = pb.start()
        writer = process.outputStream.bufferedWriter()
        Thread {
            runCatching { process.inputStream.bufferedReader().forEachLine { lines.trySendBlocking(it) } }
            lines.close()
        }.apply { isDaemon = true; name = "claude-out" }.start()
        Thread {
            runCatching {
                process.errorStream.bufferedReader().forEachLine { l ->
                    synchronized(err) { if (err.length < 8000) err.append(l).append('\n') }
                }
            }
        }.apply { isDaemon = true; name = "claude-err" }.start()
    }

    /**
     * Serialized so concurrent sends don't interleave lines; write errors, such as after
     * closeInput, are swallowed.
     */
    @Synchronized
    fun send(line: String) = runCatching {
        writer.write(line)
        writer.write("\n")
        writer.flush()
    }.let {}

    /** 关 stdin → CLI 收到 EOF 后跑完当前交互再退出（关门用，不硬杀在干活的）。 */
    @Synchronized
    fun closeInput() {
        runCatching { writer.close() }
    }

    fun stderrTail(): String = synchronized(err) { err.toString().trim().takeLast(1500) }

    fun waitExit(ms: Long) { runCatching { process.waitFor(ms, TimeUnit.MILLISECONDS) } }

    fun exitCode(): Int? = if (process.isAlive) null else process.exitValue()

    override fun close() {
        closeInput()
        // 先杀整树（.cmd 包装器会派生子进程，直杀父进程会留孤儿），再杀父
        runCatching {
            // A failure anywhere in this reflective lookup is ignored, and the parent is still
            // killed below.
            val handle = Process::class.java.getMethod("toHandle").invoke(process)
            val phClass = Class.forName("java.lang.ProcessHandle")
            val descendants = phClass.getMethod("descendants").invoke(handle) as Stream<*>
            val destroy = phClass.getMethod("destroyForcibly")
            descendants.toArray().forEach { runCatching { destroy.invoke(it) } }
        }
        process.destroyForcibly()
    }
}
