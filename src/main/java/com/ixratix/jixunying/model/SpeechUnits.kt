package com.ixratix.jixunying.model

/**
 * 语音合成用量的计量单位。
 */
object SpeechUnits {
    /** 按字符计量。 */
    const val CHAR = "char"

    /** 秒。 */
    const val SECOND = "second"

    /**
     * 按供应商计费口径统计待合成文本的字符数
     *
     * minimax 的字符规则与 unicode 码点不同：
     *  - 中文字符（汉字）计为 **2**
     *  - 其他语言字符（英文、数字、符号、表情等）计为 **1**
     *
     * 其余供应商按 unicode 码点数计。
     */
    fun ttsChars(platform: String, text: String): Double {
        // Other platforms count code points, so an emoji stored as a surrogate pair counts 1.
        if (platform != "minimax") return count(text).toDouble()
        var total = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Characters outside the BMP arrive here as a high surrogate, which matches no Han
            // range, so they count 1. For example, "中a" totals 3.
            total += if (isHan(c)) 2 else 1
            i += if (c.isHighSurrogate()) 2 else 1   // 代理对按 1 个码点处理
        }
        return total.toDouble()
    }

    /** 码点步进计数（代理对算 1 个字符）。 */
    private fun count(text: String): Int {
        var n = 0
        var i = 0
        while (i < text.length) {
            i += if (text[i].isHighSurrogate()) 2 else 1
            n++
        }
        return n
    }

    /** 是否为中文字符（汉字，含 CJK 扩展区 A 与兼容汉字）。 */
    private fun isHan(c: Char): Boolean =
        c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF || c.code in 0xF900..0xFAFF
}
