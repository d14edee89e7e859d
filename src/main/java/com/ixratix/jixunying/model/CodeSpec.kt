package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * The working state of a folder/session: which folder it runs in, which
 * provider/model drives it and which permission flags are set.
 */
@Serializable
data class CodeSpec(
    val folder: String,
    val providerId: String,
    val modelId: String,
    /** The active mode; PLAN turns off [isAuto]. */
    val mode: CodeMode = CodeMode.MANUAL,
    val fromPhone: Boolean = false,
    val pcMode: CodeMode? = null,
    /** Paths besides [folder] that the session may use. */
    val extraPaths: List<String> = emptyList(),
    /** Shell commands the user always trusts in this workspace. Empty by default. */
    val allowedCommands: List<String> = emptyList(),
    val openAll: Boolean = false,
    val autoMode: Boolean = false,
    /** Dispatched-but-unreviewed mode ("下发不看"). */
    val unattended: Boolean = false,
    /** When >0, the epoch-ms to continue at. */
    val resumeAt: Long = 0L,
    val prUrl: String = "",
    /** Non-empty when this folder is a git worktree of the [worktreeOf] folder. */
    val worktreeOf: String = "",
    /** Branch checked out in the worktree when [worktreeOf] is set. */
    val worktreeBranch: String = "",
    /** The external AI session id bound to this folder; empty = unbound. */
    val externalSession: String = "",
    /** Role seats of the team, looked up by [seat]. */
    val team: List<TeamSeat> = emptyList(),
    /** Workflow id; [FLOW_DEV] enables DevFlow together with the right seats. */
    val flow: String = "",
    /** Reasoning effort id from [EFFORTS]; empty = default. */
    val effort: String = "",
    val slim: Boolean? = null,
    val docPending: List<String> = emptyList(),
) {
    /** DevFlow is on when [flow] is [FLOW_DEV], a "dev" seat exists and a
     *  "review" or "test" seat exists. */
    val flowOn: Boolean
        get() = flow == FLOW_DEV && seat("dev") != null &&
            (seat("review") != null || seat("test") != null)
    /**
     * Exact string match; any other spelling or casing counts as not Claude Code.
     */
    val isClaudeCode: Boolean get() = providerId == CLAUDE_CODE
    /** True when any of the three lifted modes (AUTO / open-everything /
     *  background-dispatch) is set, and the mode is not PLAN. */
    val isAuto: Boolean get() = (autoMode || openAll || unattended) && mode != CodeMode.PLAN
    /**
     * Same lookup as the companion's [isAgent]: true only for ids listed in [AGENTS].
     */
    val isAgent: Boolean get() = Companion.isAgent(providerId)

    /** CLI agents (codex/gemini). */
    val isCliAgent: Boolean get() = providerId == CODEX || providerId == GEMINI

    /** The first team seat with the given role, or null. */
    fun seat(role: String): TeamSeat? = team.firstOrNull { it.role == role }

    /**
     * These ids are compared against the serialized [providerId], so changing a value stops saved
     * specs from matching it.
     */
    companion object {
        const val CLAUDE_CODE = "claude-code"
        const val CODEX = "codex"
        const val GEMINI = "gemini-cli"
        const val FLOW_DEV = "devflow"
        const val FLOW_ROUNDS = 3

        /** Claude-Code reasoning depth; "" = default (官方默认 medium). */
        val EFFORTS: List<Pair<String, String>> = listOf(
            "" to "默认（官方：medium）",
            "low" to "low · 最快",
            "medium" to "medium",
            "high" to "high",
            "xhigh" to "xhigh",
            "max" to "max · 想得最深",
            "ultracode" to "ultracode · xhigh + 动态工作流",
        )

        /**
         * An id not in [EFFORTS] is returned unchanged, so a stored value outside the list still
         * shows as text instead of an empty label.
         */
        fun effortLabel(id: String): String =
            EFFORTS.firstOrNull { it.first == id }?.second ?: id

        /**
         * The "" entry stands for the default model and is also the key [claudeModelLabel]
         * matches.
         */
        val CLAUDE_MODELS: List<Pair<String, String>> = listOf(
            "" to "默认",
            "opus" to "Opus",
            "sonnet" to "Sonnet",
            "haiku" to "Haiku",
        )

        fun claudeModelLabel(id: String): String =
            CLAUDE_MODELS.firstOrNull { it.first == id }?.second ?: id

        /** Every agent-capable provider. */
        val AGENTS: List<Pair<String, String>> = listOf(
            CLAUDE_CODE to "Claude Code",
            CODEX to "Codex",
            GEMINI to "Gemini CLI",
        )

        /**
         * Any id not in [AGENTS], including an empty one, is not an agent.
         */
        fun isAgent(providerId: String): Boolean = AGENTS.any { it.first == providerId }

        /**
         * An unknown provider falls back to its raw id as the display name.
         */
        fun agentName(providerId: String): String =
            AGENTS.firstOrNull { it.first == providerId }?.second ?: providerId

        /** Claude Code offers [CLAUDE_MODELS]; other agents only the default. */
        fun agentModels(providerId: String): List<Pair<String, String>> =
            if (providerId == CLAUDE_CODE) CLAUDE_MODELS else listOf("" to "默认")

        fun agentLabel(providerId: String, modelId: String): String {
            val name = agentName(providerId)
            // Unknown model ids show as the raw id, so for non-Claude agents any non-empty id
            // passes through: agentLabel("codex", "") gives "Codex · 默认", and
            // agentLabel("claude-code", "opus") gives "Claude Code · Opus".
            val model = agentModels(providerId).firstOrNull { it.first == modelId }?.second ?: modelId
            return "$name · $model"
        }
    }
}
