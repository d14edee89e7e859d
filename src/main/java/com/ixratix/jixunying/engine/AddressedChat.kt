/*
 * Asks the model once with a single user message built by Addressing.prompt from the text, the
 * members and the profile name, and returns the result on the IO dispatcher.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ProviderConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Engine.addressedChat(
    convId: String, p: ProviderConfig, model: String, text: String, members: List<Member>,
): ChatResult =
    // 用量单独记在 addressing 名下
    withContext(Dispatchers.IO + UsageTag(cat = "addressing", convId = convId)) {
        // Streamed chunks are dropped; only the final ChatResult is used.
        llm.chat(p, model, listOf(userMsg(Addressing.prompt(text, members, state.profile.name))), null, null,
            onChunk = { _, _ -> })
    }
