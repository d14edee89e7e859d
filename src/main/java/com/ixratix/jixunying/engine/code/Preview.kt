/*
 * Screenshots a web page by launching a locally installed Edge or Chrome in headless mode. browser
 * picks the first executable that exists among fixed install paths. screenshot runs it with a
 * fresh temporary directory holding both the browser profile and the output PNG, waits up to the
 * timeout, reads the image and then deletes the directory. A missing browser, any exception, or a
 * missing or empty file all give null.
 */
package com.ixratix.jixunying.engine.code

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** 网页预览：拉起无头浏览器，对着地址截一张图。 */
object Preview {

    /** 这台电脑上的 Edge / Chrome。固定几处，不扫硬盘。 */
    fun browser(): File? = listOfNotNull(
        System.getenv("ProgramFiles(x86)")?.let { File(it, "Microsoft/Edge/Application/msedge.exe") },
        System.getenv("ProgramFiles")?.let { File(it, "Microsoft/Edge/Application/msedge.exe") },
        System.getenv("ProgramFiles")?.let { File(it, "Google/Chrome/Application/chrome.exe") },
        System.getenv("ProgramFiles(x86)")?.let { File(it, "Google/Chrome/Application/chrome.exe") },
        System.getenv("LOCALAPPDATA")?.let { File(it, "Google/Chrome/Application/chrome.exe") },
    ).firstOrNull { it.isFile }

    /** 对地址截图，回 PNG 字节；没浏览器、截不上（超时、连不上）回 null。会阻塞，别在 UI 线程跑。 */
    fun screenshot(url: String, width: Int = 1280, height: Int = 800, timeoutSec: Long = 40): ByteArray? {
        // With no browser found, null is returned before any temporary directory is created.
        val exe = browser() ?: return null
        val dir = Files.createTempDirectory("jxy-preview").toFile()
        try {
            val png = File(dir, "shot.png")
            val p = ProcessBuilder(
                exe.absolutePath, "--headless=new", "--disable-gpu", "--hide-scrollbars",
                "--no-first-run", "--no-default-browser-check",
                "--user-data-dir=${File(dir, "profile").absolutePath}",   // 用户目录自带，别撞真机用户的
                "--window-size=$width,$height",
                "--virtual-time-budget=5000",   // 让 JS 等一会儿再拍，别截到空白页
                "--screenshot=${png.absolutePath}", url,
            ).redirectErrorStream(true).start()
            // 不读输出，直接关掉
            runCatching { p.inputStream.close() }
            // On timeout the process is killed and given up to 10 more seconds to exit; the PNG is
            // then checked as usual.
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
            // A zero-length file counts as a failed shot, the same as no file at all.
            return png.takeIf { it.isFile && it.length() > 0 }?.readBytes()
        } catch (_: Exception) {
            return null
        } finally {
            // This runs on every path, including the returns, so neither the profile nor the image
            // is left behind.
            dir.deleteRecursively()
        }
    }
}
