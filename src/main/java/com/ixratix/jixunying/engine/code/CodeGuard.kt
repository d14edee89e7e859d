/*
 * Turns user-supplied path strings into real, symlink-resolved paths and decides whether they fall
 * inside the project root or the extra scope folders. The private realOf does all parsing and
 * rejection, and resolve, inScope and resolveInProject only filter its result. relative and
 * folderToAdd just normalise for display and do not resolve links. roots is built once at
 * construction, and its first entry is the project root.
 */
package com.ixratix.jixunying.engine.code

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * 代码助手的路径守卫：所有路径（相对路径按根解析）经 [realOf] 解成**真实规范路径**
 *   → 最长前缀 realpath（穿透符号链接），不存在的段按名拼接到后面。
 * [extra] = 工作区附加作用域（额外文件夹路径，各自 realpath 后纳入 [roots]，不存在的忽略）。
 * 拒绝：空路径 / NUL 字节 / UNC 与网络路径 / 盘符之后还含 `:` 的路径 / 保留设备名。
 * 相对路径一律锚定 [root]，不靠进程 cwd。
 */
class CodeGuard(root: File, extra: List<String> = emptyList()) {
    /**
     * toRealPath throws when the root is missing, so construction fails. This must be initialised
     * before roots, whose initializer calls realOf, which reads root.
     */
    val root: Path = root.toPath().toAbsolutePath().normalize().toRealPath()
    /** 作用域集合 = 项目根 + 各附加文件夹（都是已解析真实路径）；相对路径只锚定首项 */
    val roots: List<Path> = listOf(this.root) + extra.mapNotNull { e ->
        runCatching { realOf(e.trim()) }.getOrNull()?.takeIf { Files.exists(it) }
    }

    /** 相对路径按项目根解析，绝对路径原样解析；路径非法 → null */
    fun resolve(path: String): File? = realOf(path)?.toFile()

    /** 文件是否在作用域内（项目根 / 任一附加文件夹） */
    fun inScope(file: File): Boolean {
        val t = realOf(file.absolutePath) ?: return false
        // Path.startsWith compares whole name elements, so /proj2 is not counted as inside /proj.
        return roots.any { t.startsWith(it) }
    }

    /** 只允许项目根内（不含附加目录）；越出项目根或路径非法 → null */
    fun resolveInProject(path: String): File? {
        val t = realOf(path) ?: return null
        if (!t.startsWith(root)) return null
        return t.toFile()
    }
    /** 相对根的展示路径，统一正斜杠；根外的路径原样 */
    fun relative(file: File): String {
        val p = file.toPath().toAbsolutePath().normalize()
        // Only normalised, not real, so a file reached through a link that leaves the root is
        // shown as its absolute path.
        return if (p.startsWith(root)) root.relativize(p).toString().replace('\\', '/') else p.toString()
    }
    /** 文件 → 所属文件夹的绝对路径；本身是目录则取自身 */
    fun folderToAdd(file: File): String =
        (if (file.isDirectory) file else file.absoluteFile.parentFile ?: file).absolutePath

    companion object {
        private val DEVICE_NAMES = setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
    }

    private fun realOf(path: String): Path? {
        val c = path.trim().removeSurrounding("\"").trim()
        if (c.isEmpty()) return null
        if (c.any { it == '\u0000' }) return null
        if (c.startsWith("\\\\") || c.startsWith("//")) return null  // UNC / 网络路径：不解析
        val raw = runCatching { Paths.get(c) }.getOrNull() ?: return null
        val base = (if (raw.isAbsolute) raw else root.resolve(raw)).toAbsolutePath().normalize()
        // Checked again after joining, in case the input only becomes a network path once
        // resolved.
        if (base.toString().startsWith("\\\\")) return null
        // drop(2) skips a drive prefix such as C:, so C:\a\b.txt:s is rejected.
        if (base.toString().drop(2).contains(':')) return null   // 盘符之后的 `:`（NTFS ADS 等）
        // Text before the first dot is upper-cased, so nul.txt or com1.log still match a device
        // name.
        val names = base.map { it.toString().substringBefore('.').uppercase() }
        if (names.any { it in DEVICE_NAMES }) return null

        // 最长前缀 realpath：不存在段按原名拼回
        val suffix = ArrayDeque<String>()
        var prefix = base
        // For C:\proj\new\a.kt where new is missing, the loop queues new and a.kt, stops at
        // C:\proj, and returns realpath(C:\proj)\new\a.kt. NOFOLLOW_LINKS makes a dangling link
        // count as existing, so toRealPath then fails and null is returned.
        while (!Files.exists(prefix, LinkOption.NOFOLLOW_LINKS)) {
            suffix.addFirst(prefix.fileName?.toString() ?: return null)
            prefix = prefix.parent ?: return null
        }
        val prefixReal = runCatching { prefix.toRealPath() }.getOrNull() ?: return null
        var real = prefixReal
        for (s in suffix) real = real.resolve(s)
        return real
    }
}
