/*
 * Builds a prompt asking a model which group members one user message is aimed at, and maps the
 * JSON reply back onto the member list; parse expects the {"to": [...]} shape that prompt asks
 * for.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member

/** 群聊里这句话是说给谁的：让模型从成员名单里挑出被点到的人。 */
object Addressing {
    fun prompt(text: String, members: List<Member>, userName: String): String = buildString {
        append("群聊里有这些 AI 成员：").append(members.joinToString("、") { it.name }).append("。\n")
        append("用户").append(userName.ifBlank { "" }).append("刚发了一句话：\n「").append(text.trim().take(2000)).append("」\n\n")
        append("这句话是点名说给其中哪几位的？只回一个 JSON：{\"to\": [\"成员名\", ...]}。")
        append("没有点名、是说给大家的，就回 {\"to\": []}。不要解释。")
    }

    /** 从模型回复里取出被点到的成员（按名单顺序）；没点名为空。 */
    fun parse(reply: String, members: List<Member>): List<Member> {
        val names = jsonObjectIn(reply)?.get("to")?.let { it as? kotlinx.serialization.json.JsonArray }
            ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content } ?: return emptyList()
        // Filtering the members rather than returning the names keeps the list order and drops any
        // name the model made up.
        return members.filter { it.name in names }
    }
}
