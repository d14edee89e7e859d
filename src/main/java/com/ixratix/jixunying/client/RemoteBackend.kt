package com.ixratix.jixunying.client

/** 文件传输分片大小（字节）。 */
private const val FILE_PART = 512 * 1024

/** 按点分段比较版本号：a >= b 返回 true；a 的各段只取前导数字，取不到则返回 false。 */
fun versionAtLeast(a: String, b: String): Boolean {
    // Segments of a keep only leading digits, so "2rc1" reads as 2.
    val r = a.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: return false }
    val l = b.split('.').map { it.toInt() }
    for (i in 0 until maxOf(r.size, l.size)) {
        // A missing segment counts as zero, so "1.2" equals "1.2.0".
        val x = r.getOrElse(i) { 0 }; val y = l.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return true
}
