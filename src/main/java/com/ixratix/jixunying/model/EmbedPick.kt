/*
 * Picks the embedding provider and model from app state. It tries the user's chosen provider
 * first, then the first usable zhipu or qwen provider, then a usable custom provider when a model
 * was typed. choice turns a provider into an EmbedChoice and falls back to the platform default
 * model. isAuto reports when the first step is skipped.
 */
package com.ixratix.jixunying.model

object EmbedPick {
    /** 没有选定渠道时按这个顺序找。 */
    private val order = listOf("zhipu", "qwen")

    /**
     * 找不到返回 null。
     */
    fun pick(state: AppState): EmbedChoice? {
        val sem = state.settings.semantic

        // 1. 用户选定的渠道可用且有型号时直接用它。
        val chosen = state.provider(sem.providerId)
        if (sem.providerId.isNotBlank() && chosen != null && ImagePick.usable(chosen)) {
            // If choice yields null (no model and no platform default), this falls through to the
            // automatic search.
            choice(chosen, sem.model)?.let { return it }
        }

        // 2. 按 zhipu → qwen 找第一个可用渠道；都没有时，填了型号就退到可用的自定义渠道。
        val resident = order.firstNotNullOfOrNull { platform ->
            state.providers.firstOrNull { Thinking.platformOf(it) == platform && ImagePick.usable(it) }
        } ?: return sem.model
            .takeIf { it.isNotBlank() }
            ?.let {
                state.providers.firstOrNull { it.presetId == "custom" && ImagePick.usable(it) }
                    ?.let { provider -> choice(provider, it) }
            }

        // An empty modelId makes choice use the platform default, and resident is always zhipu or
        // qwen, so that default exists.
        return choice(resident, "")
    }

    private fun choice(p: ProviderConfig, modelId: String): EmbedChoice? {
        // For example, a blank model on a zhipu provider gives embedding-3, while on custom there
        // is no default, so the result is null.
        val model = modelId.trim().ifBlank { EmbedModels.defaultOf(p) ?: "" }
        if (model.isBlank()) {
            return null
        }
        return EmbedChoice(
            providerId = p.id,
            providerName = p.name,
            modelId = model,
            platform = Thinking.platformOf(p),
            note = noteOf(p, model),
        )
    }

    fun noteOf(p: ProviderConfig, model: String): String {
        val brand = when (Thinking.platformOf(p)) {
            "zhipu" -> "智谱官方"
            "qwen" -> "阿里官方"
            else -> p.name
        }
        val price = Prices.of(Thinking.platformOf(p), model, baseUrl = p.baseUrl)
        val fee = when {
            price == null -> "价格没查到"
            price.isFree -> "限时免费"
            else -> Prices.describe(price)
        }
        return "$brand · $fee"
    }

    /**
     * 当前选择是否自动：没选渠道、选的渠道不存在或不可用时算自动。
     */
    fun isAuto(state: AppState): Boolean {
        val chosen = state.provider(state.settings.semantic.providerId)
        return state.settings.semantic.providerId.isBlank() ||
            chosen == null || !ImagePick.usable(chosen)
    }
}
