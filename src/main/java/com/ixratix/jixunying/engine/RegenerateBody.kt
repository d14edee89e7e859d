/*
 * Redoes an earlier reply according to its sender: painter and video replies are rebuilt from the
 * preceding user message, and other members answer again.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role

/** 重新生成：图片/视频再出一张/片（沿用原提示词）、文字类重派重答 */
internal suspend fun Engine.regenerateBody(old: Message, prev: Message?, convId: String) {
    when (old.senderId) {
        PAINTER_ID -> {
            // If the previous message is missing or is not a user message, nothing happens.
            if (prev?.role == Role.USER) drawDirect(convId, prev)
        }
        VIDEO_ID -> {
            if (prev?.role == Role.USER) {
                // 沿用原提示词 + 原附件再出一个视频
                val prompt = prev.content.substringBefore("\u9644\u4e0a\u7684\u6587\u4ef6 / \u6587\u4ef6\u5939\uff08\u5728\u8fd9\u53f0\u7535\u8111\u4e0a").trim()
                val paths = if (prev.content.contains("\u9644\u4e0a\u7684\u6587\u4ef6 / \u6587\u4ef6\u5939\uff08\u5728\u8fd9\u53f0\u7535\u8111\u4e0a"))
                    // Keeps the lines after the marker that start with "- ", so "- C:\a.png"
                    // becomes "C:\a.png".
                    prev.content.substringAfter("\u9644\u4e0a\u7684\u6587\u4ef6 / \u6587\u4ef6\u5939\uff08\u5728\u8fd9\u53f0\u7535\u8111\u4e0a").lines()
                        .filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }
                else emptyList()
                videoDirect(convId, prev, prompt, paths)
            }
        }
        else -> {
            // An unknown sender id ends regeneration silently.
            val smem = state.member(old.senderId) ?: return
            reply(convId, smem, prev?.id, false, null)
        }
    }
}
