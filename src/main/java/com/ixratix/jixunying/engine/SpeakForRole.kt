/*
 * Hands one team seat's task to a worker and returns that worker's text reply. Claude Code seats
 * and agent seats get the label and brief joined as a title, and the intro and task joined as the
 * prompt. Any other seat runs a sub-agent on its provider's model. Reviewer mode is on only when
 * role equals "review".
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.TeamSeat

internal suspend fun CodeAgent.speakForRole(
    seat: TeamSeat,
    convId: String,
    msgId: String,
    label: String,
    brief: String,
    intro: String,
    task: String,
    role: String,
    cur: CodeSpec,
    backup: CodeBackup,
): String = when {
    // isClaudeCode is checked first, so a seat flagged as both runs here.
    seat.isClaudeCode -> claudeWorker(convId, msgId, seat, "$label：$brief", "$intro\n\n$task",
        isReviewer = role == "review", resume = cur, backup = backup)
    seat.isAgent -> agentWorker(convId, msgId, seat, "$label：$brief", "$intro\n\n$task",
        isReviewer = role == "review")
    else -> {
        val prov = host.state.provider(seat.providerId)
        val problem = providerProblem(prov)
        // If the provider check reports a problem, no worker runs and the reply is a message for
        // the caller.
        if (problem != null) "「$label」的模型用不了：$problem。跟用户说一声，或者自己做。"
        else {
            // A model id missing from the provider's list counts as having no vision.
            val hasVision = prov!!.models.firstOrNull { it.id == seat.modelId }?.vision == true
            subAgent(
                convId, msgId, task = task, budget = "$label：$brief",
                prov = prov, modelId = seat.modelId, resume = cur, backup = backup,
                hasVision = hasVision,
                extra = intro,
                isReviewer = role == "review",
                who = "「$label」（${seat.modelId}）",
            )
        }
    }
}
