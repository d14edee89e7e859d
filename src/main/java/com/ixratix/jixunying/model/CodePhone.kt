/*
 * Collects the Code folders seen across conversations.
 */
package com.ixratix.jixunying.model

/**
 * "C:\a\" and "c:\A" count once; the first spelling wins.
 */
object CodePhone {
    /** 对话里出现过的 Code 文件夹（忽略大小写和末尾斜杠去重，保序）。 */
    fun folders(s: AppState) = s.conversations.mapNotNull { it.code?.folder }
        .distinctBy { it.trimEnd('\\', '/').lowercase() }
}
