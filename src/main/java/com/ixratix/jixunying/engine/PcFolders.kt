/*
 * Lists existing folders on this machine as (name, absolute path) pairs: the home directory plus
 * Desktop, Documents and Downloads under it. On Windows, Swing's `FileSystemView`, reached by
 * reflection, may supply paths as well. The result is computed once and cached in a volatile
 * field, so two concurrent first calls may both compute, and the later write wins. A non-blank
 * `jxy.knownFolders` property replaces probing entirely, and its entries are not checked for
 * existence. Malformed entries without a tab are skipped.
 */
package com.ixratix.jixunying.engine

import java.io.File

// 这台电脑常用的文件夹：用户主目录 + 桌面/文档/下载，真有才给。
// Windows 上先经 FileSystemView 解析真路径；结果缓存，后续直接读内存。
object PcFolders {
    @Volatile private var cached: List<Pair<String, String>>? = null

    // (显示名, 绝对路径)
    fun list(): List<Pair<String, String>> = cached ?: compute().also { cached = it }

    private fun compute(): List<Pair<String, String>> {
        // 测试钩子：jxy.knownFolders="名字\t路径,名字\t路径"，非空就直接用、完全跳过探测。
        System.getProperty("jxy.knownFolders")?.takeIf { it.isNotBlank() }?.let { spec ->
            return spec.split(',').mapNotNull { kv ->
                kv.split('\t', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }
        }
        val home = System.getProperty("user.home").orEmpty()
        // If `os.name` is absent, the machine is treated as not Windows.
        val onWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")
        val awt = if (onWindows) askWindows() else emptyList()
        val candidates = listOf("" to "Desktop", "" to "Documents", "" to "Downloads")
            .map { it.first to File(home, it.second).path }
        // 桌面/文档/下载优先用 Windows 解析到的真路径；主目录固定是 user.home。其它系统回落上面的猜测。
        val resolved = candidates.map { (name, guess) ->
            name to (awt.firstOrNull { it.first == name }?.second ?: guess)
        }
        // Home comes first, followed by the three candidates. Any blank path or path that is not a
        // directory is dropped, for example a missing Downloads folder or an unset `user.home`.
        return (listOf("" to home) + resolved)
            .filter { it.second.isNotBlank() && File(it.second).isDirectory }
    }

    // 只在 Windows 上被调。任何失败都当没拿到、回落猜测。
    private fun askWindows(): List<Pair<String, String>> = runCatching {
        // Reflection avoids a compile-time tie to Swing. Any failure, including a missing class or
        // method, yields an empty list through `runCatching`.
        val fs = Class.forName("javax.swing.filechooser.FileSystemView")
        val view = fs.getMethod("getFileSystemView").invoke(null)
        val homeDir = fs.getMethod("getHomeDirectory").invoke(view) as? File
        val defaultDir = fs.getMethod("getDefaultDirectory").invoke(view) as? File
        // 这里不按路径去重：候选之间靠名字区分，只保留"存在"这道校验。
        listOfNotNull(
            homeDir?.let { "" to it.path },
            defaultDir?.let { "" to it.path },
        ).filter { File(it.second).isDirectory }
    }.getOrDefault(emptyList())
}
