/*
 * Waits for a pending ChatGPT login and records the outcome in engine state. On success it makes
 * sure a ChatGPT provider exists, fetches that provider's models and posts a notice.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.ChatGptInfo
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Presets
import com.ixratix.jixunying.model.ProviderConfig

/** 等登录完成后落账号 + 拉模型 + 通知。 */
internal class ChatGptLoginCompletion(
    private val pending: ChatGptAuth.Pending,
    private val engine: Engine,
) {

    /** post: 登录失败时落错误；成功时清错误、确保有 ChatGPT 服务商、拉模型并通知。 */
    suspend fun run(): Unit {
        // The return inside onFailure exits run itself. A failed login that is no longer
        // engine.chatgptPending therefore leaves the pending slot, the state and the notices
        // untouched.
        val error: String? =
            runCatching { pending.await() }
                .fold(onSuccess = { null }, onFailure = {
                    // 已被取消/被新登录顶替的失败不再回写
                    if (engine.chatgptPending !== pending) return
                    it.message ?: it.toString()
                })
        engine.chatgptPending = null
        // A null error is stored as an empty string, which clears any earlier message.
        engine.updateState { withError(it, error) }
        if (error != null) return
        // The first existing ChatGPT provider is reused. Otherwise an enabled provider is built
        // from the "chatgpt" preset and appended to the provider list.
        val provider = engine.state.providers.firstOrNull(Presets::isChatGpt)
            ?: run {
                val preset = Presets.byId("chatgpt")
                ProviderConfig(
                    id = engine.newId(),
                    kind = "chatgpt",
                    name = preset.name,
                    baseUrl = preset.baseUrl,
                    enabled = true,
                ).also { engine.updateState { s -> s.copy(providers = s.providers + it) } }
            }
        // A model fetch failure becomes a notice flagged true, and the success notice is still
        // posted afterwards.
        runCatching { engine.handle(Command.FetchModels(provider.id)) }
            .onFailure { engine.emit(Event.Notice("ChatGPT 登录好了，但拉模型列表失败：${it.message}", true)) }
        val who = engine.state.chatgpt.email.ifBlank { null }?.let { "（$it）" }.orEmpty()
        engine.emit(Event.Notice("ChatGPT 登录好了$who", false))
    }

    // ── 只改错误字段，其余沿用当前 ChatGPT 信息 ──
    private fun withError(state: AppState, error: String?): AppState = state.copy(
        chatgpt = engine.chatgptInfo().copy(error = error ?: ""),
    )
}
