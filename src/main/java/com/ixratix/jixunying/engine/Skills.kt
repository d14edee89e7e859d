package com.ixratix.jixunying.engine

import java.io.File

/**
 * 项目技能探测器——Skills：扫描项目里的 `.claude/skills`。用结构化方式加载
 * `<name>/SKILL.md` 的 frontmatter（name、description），同步进 system prompt。
 */
object Skills {
    class Skill(val name: String, val description: String, /** SKILL.md 的绝对路径，给模型 read_file 用 */ val path: String)

    fun fromProject(folder: File): List<Skill> {
        val dir = File(folder, ".claude/skills")
        if (!dir.isDirectory) return emptyList()
        val out = mutableListOf<Skill>()
        (dir.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.forEach { d ->
            val md = File(d, "SKILL.md").takeIf { it.isFile } ?: return@forEach
            val text = runCatching { md.readText() }.getOrNull() ?: return@forEach
            val fm = if (text.startsWith("---")) text.substring(3, text.indexOf("\n---", 3).let { if (it > 0) it else 3 }) else ""
            val name = field(fm, "name") ?: d.name
            val desc = field(fm, "description") ?: text.lineSequence().firstOrNull { it.isNotBlank() && !it.startsWith("---") } ?: ""
            out += Skill(name, desc.take(300), md.absolutePath)
        }
        return out.take(50)
    }

    private fun field(frontmatter: String, key: String): String? {
        val m = Regex("(?m)^$key:\\s*(.+)$").find(frontmatter) ?: return null
        return m.groupValues[1].trim().trim('"', '\'')
    }

    /** 同步进 system prompt 的片段；没有技能就是空串。给名字、说明和 SKILL.md 路径，要用时再 read_file 读全文 */
    fun prompt(list: List<Skill>): String {
        if (list.isEmpty()) return ""
        return buildString {
            append("\n\n【项目里的技能】（碰到用得上的，先用 read_file 读它的说明书，再照着做）\n")
            for (s in list) append("- ").append(s.name).append("").append(s.description).append("").append(s.path).append("")
        }
    }
}
