/*
 * Chooses the provider and model used for synthesis or recognition from the app state, and returns
 * null when nothing fits. forTts and forAsr read the speech settings and hand them to pick. pick
 * tries the configured provider first, then walks a fixed platform order and takes the first
 * usable provider of each platform. choice fills in the platform's default model and adds a note
 * naming the platform and its price. isAuto repeats pick's explicit-provider test so it can report
 * which path is in effect.
 */
package com.ixratix.jixunying.model

/**
 * 选播/朗读用的模型选择:
 * TTS 走 小米→MiniMax→智谱→阿里 首选可用,ASR 走 小米→MiniMax→智谱(无阿里);
 * 指定了且可用的优先。无可用返 null。
 */
object SpeechPick {
    private val ttsOrder = listOf("mimo", "minimax", "zhipu", "qwen")
    private val asrOrder = listOf("mimo", "minimax", "zhipu")

    /** TTS 选择:按 speech.ttsProviderId/ttsModel 精确指定且可用则优先,否则自动轮询。 */
    fun forTts(state: AppState): SpeechChoice? {
        val s = state.settings.speech
        return pick(state, s.ttsProviderId, s.ttsModel, ttsOrder, byVoice = true)
    }

    /** ASR 选择:按 speech.asrProviderId/asrModel 精确指定且可用则优先,否则自动轮询(无阿里)。 */
    fun forAsr(state: AppState): SpeechChoice? {
        val s = state.settings.speech
        return pick(state, s.asrProviderId, s.asrModel, asrOrder, byVoice = false)
    }

    private fun pick(
        state: AppState,
        providerId: String,
        modelId: String,
        order: List<String>,
        byVoice: Boolean,
    ): SpeechChoice? {
        // 显式指定:该自定义 provider 存在且可用
        val explicit = state.provider(providerId)?.takeIf { providerId.isNotBlank() && ImagePick.usable(it) }
        // If this provider's platform has no default model for the requested kind, choice returns
        // null, and pick returns that null without trying the automatic order.
        if (explicit != null) return choice(explicit, modelId, byVoice)
        // 自动:按平台首选可用
        for (plat in order) {
            val p = state.providers.firstOrNull { Thinking.platformOf(it) == plat && ImagePick.usable(it) }
            // The automatic path passes an empty model, so the platform default is used and the
            // configured model id is ignored.
            if (p != null) return choice(p, "", byVoice)
        }
        return null
    }

    private fun choice(p: ProviderConfig, modelId: String, byVoice: Boolean): SpeechChoice? {
        val defModel = (if (byVoice) SpeechModels.ttsDefaultOf(p) else SpeechModels.asrDefaultOf(p))
            ?: return null
        // A blank configured model falls back to the default; for example, an empty asrModel on a
        // "zhipu" provider yields glm-asr-2512.
        val model = modelId.ifBlank { defModel }
        return SpeechChoice(providerId = p.id, providerName = p.name, modelId = model, note = noteOf(p, model))
    }

    /** 选中平台 · 限时免费/按量价格。 */
    fun noteOf(p: ProviderConfig, model: String): String {
        val plat = Thinking.platformOf(p)
        val name = when (plat) {
            "mimo" -> "小米官方"; "minimax" -> "MiniMax 官方"; "zhipu" -> "智谱官方"; "qwen" -> "阿里官方"
            else -> p.name
        }
        val price = Prices.of(Thinking.platformOf(p), model, baseUrl = p.baseUrl)
        // A null price lookup becomes the not-found text; a free price shows the free label; any
        // other price is formatted by Prices.describe.
        val fee = price?.let { if (it.isFree) "限时免费" else Prices.describe(it) } ?: "价格没查到"
        return "$name · $fee"
    }

    /** 当前是否走"自动"(未精确指定或精确指定的不可用)。 */
    fun isAuto(state: AppState, tts: Boolean): Boolean {
        val s = state.settings.speech
        val id = if (tts) s.ttsProviderId else s.asrProviderId
        // The "!= true" comparison treats a missing provider (null) the same as an unusable one,
        // so both report automatic mode.
        return id.isBlank() || state.provider(id)?.let { ImagePick.usable(it) } != true
    }
}
