/*
 * Runs shell commands as local child processes, in two modes. run blocks on the IO dispatcher
 * until the process exits or the timeout passes, kills the process tree on timeout or
 * interruption, then clips the merged output. startBackground leaves the process running under a
 * caller-chosen id, with a pump thread keeping its newest 200000 characters for backgroundOutput.
 * Both modes use start, which strips environment variables that are not allowed and closes stdin,
 * and pump, which fills a bounded buffer guarded by its own monitor.
 */
package com.ixratix.jixunying.engine.code

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * 本机的 [CodeRunner]：用外壳起子进程跑命令（环境变量只给白名单里的），输出合并截断；
 * 后台进程按编号记着，输出留最后一段。
 */
class ProcessRunner : CodeRunner {
    private class Bg(val process: Process, val out: StringBuilder)
    /**
     * Entries are never removed here, so output and exit code stay readable after a process ends.
     */
    private val bg = ConcurrentHashMap<String, Bg>()

    /** 外壳 → 命令行。没有 PowerShell 的系统上用 sh。 */
    private fun argv(shell: String, command: String): List<String> {
        /**
         * Only matters for the default shell: Windows gets PowerShell, anything else gets sh.
         */
        val win = System.getProperty("os.name").orEmpty().startsWith("Windows")
        /**
         * Any other shell name is run as given with -c; "bash" becomes bash -c command.
         */
        return when (shell.trim().lowercase()) {
            "cmd" -> listOf("cmd.exe", "/d", "/s", "/c", command)
            "", "powershell", "pwsh" -> if (win) listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", command)
                else listOf("sh", "-c", command)
            else -> listOf(shell.trim(), "-c", command)
        }
    }

    private fun start(command: String, dir: File, shell: String): Process {
        val pb = ProcessBuilder(argv(shell, command)).directory(dir).redirectErrorStream(true)
        // The keys are collected into a list before removal, so the environment map is not changed
        // while it is being iterated.
        pb.environment().keys.filter { !CodeRunnerRules.allowedEnv(it) }.forEach { pb.environment().remove(it) }
        // stdin is closed at once, so a command that reads input sees end of file rather than
        // waiting.
        return pb.start().also { it.outputStream.close() }
    }

    private fun pump(p: Process, out: StringBuilder, keep: Int) = Thread {
        runCatching {
            val r = p.inputStream.bufferedReader()
            val buf = CharArray(4096)
            while (true) {
                val n = r.read(buf)
                if (n < 0) break
                // Trims from the front so that only the newest keep characters remain; with keep
                // 400 and 450 buffered, the first 50 are dropped.
                synchronized(out) { out.append(buf, 0, n); if (out.length > keep) out.delete(0, out.length - keep) }
            }
        }
    }.apply { isDaemon = true; start() }

    private fun kill(p: Process) {
        // 先杀子孙（外壳派生的进程），再杀自己；ProcessHandle 经反射取，没有就只杀自己。
        runCatching {
            val ph = Class.forName("java.lang.ProcessHandle")
            val kids = ph.getMethod("descendants").invoke(Process::class.java.getMethod("toHandle").invoke(p)) as java.util.stream.Stream<*>
            kids.toArray().forEach { runCatching { ph.getMethod("destroyForcibly").invoke(it) } }
        }
        p.destroyForcibly()
    }

    override suspend fun run(command: String, dir: File, shell: String, timeoutSec: Int, maxChars: Int): CodeRunResult =
        runInterruptible(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            val p = try { start(command, dir, shell) } catch (e: Exception) {
                return@runInterruptible CodeRunResult(null, "起不了命令：${e.message}")
            }
            val out = StringBuilder()
            // Buffers up to four times maxChars; clip then cuts the text to maxChars and reports
            // whether it did.
            val reader = pump(p, out, maxChars * 4)
            // When coroutine cancellation interrupts the wait, the process tree is killed before
            // the exception is rethrown.
            val done = try { p.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS) } catch (e: InterruptedException) { kill(p); throw e }
            if (!done) kill(p)
            // Gives the pump at most two seconds to drain the remaining output.
            reader.join(2000)
            val (text, cut) = CodeRunnerRules.clip(synchronized(out) { out.toString() }, maxChars)
            // The exit code is null on timeout because the process was killed rather than
            // finishing.
            CodeRunResult(if (done) p.exitValue() else null, text, timedOut = !done, truncated = cut, millis = System.currentTimeMillis() - t0)
        }

    /**
     * Returns false if the process cannot start; the id is registered only on success.
     */
    override fun startBackground(id: String, command: String, dir: File, shell: String): Boolean = runCatching {
        val p = start(command, dir, shell)
        val out = StringBuilder()
        pump(p, out, 200_000)
        bg[id] = Bg(p, out)
    }.isSuccess

    /**
     * Unknown ids give null. Once the process is dead, a note with its exit code is appended.
     */
    override fun backgroundOutput(id: String, maxChars: Int): String? =
        bg[id]?.let { b -> synchronized(b.out) { b.out.toString().takeLast(maxChars) } + if (b.process.isAlive) "" else "\n（已经结束，退出码 ${b.process.exitValue()}）" }

    override fun backgroundAlive(id: String): Boolean = bg[id]?.process?.isAlive == true

    override fun stopBackground(id: String): Boolean = bg[id]?.let { kill(it.process); true } ?: false

    override fun stopAllBackground() { bg.values.forEach { kill(it.process) } }
}
