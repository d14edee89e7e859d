package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message

/** Assigns a role for the Claude session, using the conversation's current code spec when there is one. */
internal suspend fun CodeAgent.loopClaudeSession(
    convId: String,
    assistantMsg: Message,
    spec: CodeSpec,
    backup: CodeBackup,
    role: String,
    task: String,
    name: String,
): String = run {
    // Only the assistant message's id is used here.
    val msgId = assistantMsg.id
    // Prefer the conversation's current code spec, falling back to the one passed in
    val code = host.state.conversation(convId)?.code ?: spec
    // The value of assignRole is this function's result, since run returns its last expression.
    assignRole(convId, msgId, role, task, name, code, backup)
}
