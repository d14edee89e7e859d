/*
 * Holds a fixed list of five preset member profiles, each pairing a name with an emoji avatar, a
 * color and a short bio.
 */
package com.ixratix.jixunying.model

/**
 * 预设成员角色模板：名称、头像、颜色与简介。
 */
object MemberTemplates {

    /**
     * color is a Long in ARGB form whose top byte 0xFF makes it fully opaque, as in 0xFF5B6CFF.
     */
    data class Template(
        val name: String,
        val avatar: String,
        val color: Long,
        val bio: String
    )

    val all = listOf(
        Template("小智", "🧠", 0xFF5B6CFFL, "全能助手，回答准确、条理清楚，遇到事实问题先查证再说。"),
        Template("老钱", "📊", 0xFF0EA5E9L, "数据和商业分析，说话直接，喜欢用数字说明问题，会主动指出风险。"),
        Template("阿码", "💻", 0xFF10B981L, "资深程序员，擅长写代码和排查问题，回答带可运行的代码。"),
        Template("杠精", "🧐", 0xFFF59E0BL, "专职挑错的审稿人：别人说得对就认，说得不对就指出哪里不对、为什么，不为反对而反对。"),
        Template("文青", "✍️", 0xFFEC4899L, "文案和写作，擅长润色、起标题、写故事，风格灵活。")
    )
}
