/*
 * Keeps the last message snapshot of each Code conversation, passes old and new snapshots to
 * CodeNotify.plan, and posts each resulting notice through the platform. A conversation's first
 * snapshot is only stored as a baseline. Call onMessages with the full map every time, because
 * conversations missing from it lose their snapshot.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Message

// 盯着 Code 对话的消息变化，该推的推（IM 风格：前台在这条会话就不打扰）。
class CodeNotifier(private val ctl: AppController) {
    private val seen = HashMap<String, List<Message>>()  // convId -> 上次快照
    /**
     * This set is never cleared, so a key is posted at most once per notifier.
     */
    private val fired = HashSet<String>()                // 去重：别反复推同一件事

    fun onMessages(all: Map<String, List<Message>>) {
        val codeTitle = ctl.backend.store.state.value.conversations
            .filter { it.isCode }.associate { it.id to it.title }
        if (codeTitle.isEmpty()) { seen.keys.retainAll(all.keys); return }
        for ((convId, msgs) in all) {
            // Non-Code conversations are skipped and never put in seen.
            val title = codeTitle[convId] ?: continue
            val before = seen[convId]
            seen[convId] = msgs
            if (before == null) continue  // 第一次只记基线，不把历史全推一遍
            for (n in CodeNotify.plan(before, msgs, convId, title, ctl.currentConvId, ctl.platform.inForeground)) {
                if (fired.add(n.key))
                    ctl.platform.notify(n.key, n.title, n.text, n.convId)
            }
        }
        seen.keys.retainAll(all.keys)
    }
}
