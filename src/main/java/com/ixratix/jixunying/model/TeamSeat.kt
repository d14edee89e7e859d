package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * One seat in a team: a role paired with a provider and model. The "claude-code"
 * provider id marks a Claude Code seat.
 */
@Serializable
data class TeamSeat(
    val role: String,
    val providerId: String,
    val modelId: String = ""
) {
    /**
     * Exact, case-sensitive match on providerId; modelId is ignored.
     */
    val isClaudeCode: Boolean get() = providerId == "claude-code"
    /** True when CodeSpec treats this seat's provider as an agent. */
    val isAgent: Boolean get() = CodeSpec.isAgent(providerId)

    companion object {
        /** Default roles and what each one does. (id, label, duty) */
        val ROLES = listOf(
            Triple("dev",    "开发", "按任务单写代码、改文件，改完自己跑一下确认能编译"),
            Triple("review", "审查", "只看不改：读改动和相关代码，按严重程度列出问题"),
            Triple("test",   "测试", "写测试、跑测试，报告哪些过了哪些没过、为什么")
        )

        // Roles not found in ROLES come back unchanged, so label("dev") gives "开发" and
        // label("ops") gives "ops".
        fun label(role: String): String =
            ROLES.firstOrNull { it.first == role }?.second ?: role
    }
}
