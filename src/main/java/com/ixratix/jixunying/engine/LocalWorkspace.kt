/*
 * Chooses a workspace folder and checks shell commands for paths that may reach outside it. pick
 * takes a folder on the first local drive from D onward with at least 10 GiB free, or falls back
 * to the home directory. localDisks supplies the drives, on Windows only. commandRisk returns a
 * reason string or null, and it uses inside for each absolute path it finds.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeCommands
import java.io.File
import java.nio.file.Files

object LocalWorkspace {

    /**
     * 10 GiB is 10,737,418,240 bytes.
     */
    const val MIN_FREE = 10L * 1024 * 1024 * 1024

    fun pick(
        disks: List<Pair<Char, Long>> = localDisks(),
        home: String = System.getProperty("user.home").orEmpty()
    ): File {
        // Drives A to C are skipped and the rest are tried in letter order. For example, with C 50
        // GiB, D 5 GiB and E 20 GiB free, the result is E:\ with the folder.
        val pick = disks.filter { it.first.uppercaseChar() >= 'D' }
            .sortedBy { it.first.uppercaseChar() }
            .firstOrNull { it.second >= MIN_FREE }
        return if (pick != null)
            File("${pick.first.uppercaseChar()}:\\", "本地AI模型工作区")
        else File(home, "本地AI模型工作区")
    }

    /** Windows 下的本地固定盘及其可用空间，其他系统返回空 */
    private fun localDisks(): List<Pair<Char, Long>> {
        if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return emptyList()
        val out = mutableListOf<Pair<Char, Long>>()
        for (root in File.listRoots()) {
            val letter = root.path.firstOrNull() ?: continue
            if (!letter.isLetter()) continue
            // Any failure while reading a drive's store marks that drive as not local.
            val local = runCatching {
                val store = Files.getFileStore(root.toPath())
                val removable = store.getAttribute("volume:isRemovable") as? Boolean ?: false
                val cdrom = store.getAttribute("volume:isCdrom") as? Boolean ?: false
                !removable && !cdrom && store.type().uppercase() in
                    setOf("", "", "", "")
            }.getOrDefault(false)
            if (local) out += letter to root.usableSpace
        }
        return out
    }

    /**
     * Canonical paths resolve ".." and links. Lowercasing makes the comparison ignore case.
     */
    private fun norm(f: File): String = runCatching { f.canonicalPath }.getOrElse { f.absolutePath }
        .trimEnd('/', '\\').lowercase()

    fun inside(ws: File, f: File): Boolean {
        val base = norm(ws); val target = norm(f)
        // The separator check stops "ws2" from counting as inside "ws".
        return target == base || target.startsWith(base + File.separator) || target.startsWith("$base/")
    }

    /**
     * Matches "/..." or "X:\..." paths that don't follow a word character, dot or tilde, so "./a"
     * and "a/b" are skipped.
     */
    private val ABS = Regex("""(?<![\w.~])(/[^\s'"|;&<>]+|[A-Za-z]:\\[^\s'"|;&<>]*)""")

    fun commandRisk(command: String, ws: File): String? {
        // This is checked first, so its message wins.
        if (CodeCommands.dangerous(command)) {
            return "这是删除、格式化、改注册表这类危险命令"
        }
        // Trailing dots, commas and ")" are trimmed first.
        ABS.findAll(command).map { it.value.trimEnd('.', ',', ')') }
            .firstOrNull { t -> !inside(ws, File(t)) }
            ?.let { return "命令里有工作区外面的路径：$it" }
        // Matches ".." only as a whole segment, so "a..b" passes.
        if (Regex("""(^|[\s/\\'"])\.\.([\s/\\'"]|$)""").containsMatchIn(command))
            return "命令里有「..」，可能跳出工作区"
        // Catches $VAR, ${VAR} and %VAR%.
        if (Regex("""\$\{?[A-Za-z_]\w*|%[A-Za-z_]\w*%""").containsMatchIn(command))
            return "命令里用了环境变量里的路径，可能在工作区外面"
        return null
    }
}
