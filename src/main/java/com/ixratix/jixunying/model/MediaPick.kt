/*
 * Resolves spoken or loosely typed model names into concrete image, image-edit, video and speech
 * choices drawn from the configured providers, and estimates their cost. Each resolver first
 * normalizes the name with clean, and an empty result means "use the default or first candidate".
 * Image-edit candidates are built from usable "dashscope" providers plus the fixed editOrder list,
 * then ranked. Cost helpers look prices up through Prices with the user's overrides and fall back
 * to fixed conservative amounts when no price is found.
 */
package com.ixratix.jixunying.model

object MediaPick {

    /**
     * Ranks edit models, and lists ones offered even when a provider does not declare them.
     */
    private val editOrder: List<String> = listOf("qwen-image-3.0", "wan2.7-image", "wanx2.1-imageedit")

    fun canEdit(model: String): Boolean {
        // Family names match by prefix after trimming and lowercasing, so "Qwen-Image-3.0-Plus"
        // passes, while the wanx model must match exactly.
        val m = model.trim().lowercase()
        return m.startsWith("qwen-image-2") || m.startsWith("qwen-image-3") ||
            m.startsWith("wan2.7-image") || m == "wanx2.1-imageedit"
    }

    /** 标准化：去掉全角/半角括号、@、| 之后的标注和首尾空白。 */
    fun clean(model: String?): String =
        (model ?: "").trim()
            .substringBefore('（').substringBefore('(').substringBefore('@').substringBefore('|').trim()

    /** 把口头说法解析成一个真实可挑的生图模型。只认可用候选。 */
    fun image(state: AppState, model: String?): ImageChoice? {
        val want = clean(model)
        // A blank name returns null rather than any default.
        if (want.isEmpty()) return null
        return ImagePick.candidates(state.providers).firstOrNull { it.modelId.equals(want, ignoreCase = true) }
    }

    fun editCandidates(state: AppState): List<ImageChoice> {
        val imageGen = state.settings.imageGen
        return state.providers
            .filter { ImagePick.usable(it) && VideoPick.vendorOf(it) == "dashscope" }
            .flatMapIndexed { platformIndex, provider ->
                val supported = provider.models.filter { it.imageGen && canEdit(it.id) }.map { it.id }
                // Declared edit models come first, then each editOrder entry not already declared,
                // compared case-insensitively.
                val known = (supported + editOrder.filter { m -> supported.none { it.equals(m, true) } }).distinct()
                known.map { modelId ->
                    val priority = editOrder.indexOfFirst { it.equals(modelId, true) }.let { if (it >= 0) it else editOrder.size }
                    // The sort key is rank × 100 + platform index, with the default model at rank
                    // 0. For example, "wan2.7-image" (priority 1) on the second platform gives (1
                    // + 1) × 100 + 1 = 201, and the default model on any platform gives 0 + index.
                    val isDefaultGen = provider.id == imageGen.providerId && modelId.equals(imageGen.modelId, true)
                    // 当前默认生图模型排最前，其余按 editOrder 顺序，同级按平台顺序
                    ((if (isDefaultGen) 0 else priority + 1) * 100 + platformIndex) to
                        ImageChoice(provider.id, provider.name, modelId, false, modelId !in supported, noteOf(state, provider, modelId))
                }
            }.sortedBy { it.first }.map { it.second }
    }

    /** 解析画图编辑口头模型。已知能力只认清单；仅在真实图像编辑模型完整可识别时才允许自定义 ID。 */
    fun edit(state: AppState, model: String?): ImageChoice? {
        val candidates = editCandidates(state)
        val want = clean(model)
        // An unspecified model falls back to the top-ranked candidate, or null if there are none.
        if (want.isEmpty()) return candidates.firstOrNull()
        return candidates.firstOrNull { it.modelId.equals(want, ignoreCase = true) } ?: run {
            // This return exits edit itself, not just the run block.
            if (!canEdit(want)) return null
            // An unlisted but recognizable edit ID is attached to the first usable dashscope
            // provider and flagged as not declared.
            val provider = state.providers.firstOrNull { ImagePick.usable(it) && VideoPick.vendorOf(it) == "dashscope" }
                ?: return null
            ImageChoice(provider.id, provider.name, want, false, true, noteOf(state, provider, want))
        }
    }

    private fun noteOf(state: AppState, p: ProviderConfig, model: String): String {
        val pr = price(state, p, model)
        return p.name + " · " + when {
            pr == null -> "价格没查到"
            pr.isFree -> "免费"
            // The per-image price is converted to yuan before formatting.
            pr.perImage != null -> "约 ${yuan(toCny(pr, pr.perImage))} 元一张"
            else -> Prices.describe(pr)
        }
    }

    /** 把口头模型解析成一个真实可用的视频候选。指定了模型就只认它；说不通就报清楚，绝不瞎选。 */
    fun video(state: AppState, model: String?, need: Set<String>): Pair<VideoChoice?, String?> {
        val want = clean(model)
        // The second element of the pair is an error message for the user. It stays null on
        // success and when no model is named.
        if (want.isEmpty()) return VideoPick.resolve(state, need) to null

        val all = VideoPick.modelsFor(state.providers).joinToString("、") { it.id }
        // The name is looked up among all known video models, not only configured ones, so the
        // error can tell "unknown model" apart from "no key".
        val spec = VideoPick.models.firstOrNull { it.id.equals(want, ignoreCase = true) }
            ?: return null to "没有「$want」这个做视频的模型。能用的：$all。"

        // 这个模型要的平台，用户到底有没有配 Key（按平台锁，只认同一平台）
        val holder = VideoPick.candidates(state.providers).firstOrNull { VideoPick.vendorOf(it) == spec.vendor }
            ?: return null to spec.id + " 要" +
                (if (spec.vendor == "minimax") " MiniMax 中国版" else "千问AI平台或阿里百炼") + "的 Key，用户没配。能用的：$all。"

        // Each requested media kind that the model cannot accept is named in the error.
        val lacked = need.filter { it !in spec.media }
        if (lacked.isNotEmpty()) {
            return null to spec.id + " 收不了" + lacked.joinToString("、") { VideoMediaUse.label(it) } + "。能用的：$all。"
        }

        return VideoChoice(
            providerId = holder.id, providerName = holder.name, model = spec,
        ) to null
    }

    /**
     * 语音模型候选。
     * 默认 TTS 放第一，后面列出其它可用平台的 TTS 模型。
     */
    fun speechCandidates(state: AppState): List<SpeechChoice> {
        // The default TTS choice leads the list, and the same provider and model pair is dropped
        // from the rest so it appears once.
        val def = SpeechPick.forTts(state)
        return (
            listOfNotNull(def) +
                state.providers.filter { ImagePick.usable(it) && SpeechModels.supportsTts(it) }
                    .flatMap { provider -> SpeechModels.ttsListOf(provider).map { model -> SpeechChoice(provider.id, provider.name, model, SpeechPick.noteOf(provider, model)) } }
                    .filterNot { it.providerId == def?.providerId && it.modelId == def?.modelId }
            )
    }

    fun speech(state: AppState, model: String?): SpeechChoice? {
        val want = clean(model)
        // A blank name gives the default TTS choice; a name not found gives null.
        return if (want.isEmpty()) SpeechPick.forTts(state)
        else speechCandidates(state).firstOrNull { it.modelId.equals(want, ignoreCase = true) }
    }

    private fun price(state: AppState, p: ProviderConfig, model: String): ModelPrice? =
        Prices.of(Thinking.platformOf(p), model, state.settings.costs.overrides, p.baseUrl)

    /**
     * USD prices are converted at a fixed 7.2. All other currencies pass through unchanged.
     */
    private fun toCny(pr: ModelPrice, v: Double) =
        if (pr.currency == "USD") v * 7.2 else v

    /** 每张图多少钱，给 UI 显示用。查不到就说查不到，不编数。 */
    fun imagePriceText(state: AppState, providerId: String, model: String): String {
        val p = state.provider(providerId) ?: return "价钱没查到"
        val pr = price(state, p, model) ?: return "价钱没查到"
        if (pr.isFree) return "免费"
        // A price without a per-image figure is shown as not found rather than estimated.
        pr.perImage?.let { return "约 ${yuan(toCny(pr, it))} 元一张" }
        return "价钱没查到"
    }

    /** 单张图像的账面成本；查不到时按一次生图的保守值记账。 */
    fun imageCost(state: AppState, providerId: String, model: String): Double {
        val provider = state.provider(providerId) ?: return UNKNOWN_IMAGE
        val price = price(state, provider, model) ?: return UNKNOWN_IMAGE
        if (price.isFree) return 0.0
        price.perImage?.let { return toCny(price, it) }
        return UNKNOWN_IMAGE
    }

    /** 视频一段账面成本：单秒价 × 时长；查不到时按 1 元/秒的保守口径记账。 */
    fun videoCost(state: AppState, providerId: String, billingModel: String, seconds: Int): Double {
        // Durations below one second are billed as one second. For example, 0 seconds with no
        // price costs 1.0.
        val provider = state.provider(providerId) ?: return UNKNOWN_VIDEO_SECOND * seconds.coerceAtLeast(1)
        val price = price(state, provider, billingModel)
        val perSecond = price?.perSecond?.let { toCny(price, it) } ?: UNKNOWN_VIDEO_SECOND
        return perSecond * seconds.coerceAtLeast(1)
    }

    /** 一段 TTS 账面成本：按每万字符单价算；查不到时按一次合成的保守值记账。 */
    fun speechCost(state: AppState, providerId: String, model: String, chars: Int): Double {
        val provider = state.provider(providerId) ?: return 0.05
        val price = price(state, provider, model) ?: return 0.05
        if (price.isFree) return 0.0
        // perChar is treated as the price per 10,000 characters. For example, 0.8 and 5,000
        // characters give 0.4.
        price.perChar?.let { return toCny(price, it) * chars / 10000.0 }
        return 0.05
    }

    /** 价钱保留两位小数，整数不带小数点。 */
    fun yuan(v: Double): String {
        // Math.rint rounds halves to even. 0.125 gives 12.5, which rounds to 12 and prints "0.12",
        // and 2.0 prints "2".
        val r = Math.rint(v * 100.0) / 100.0
        return if (r == kotlin.math.floor(r)) r.toLong().toString() else r.toString()
    }

    const val UNKNOWN_IMAGE = 0.5
    const val UNKNOWN_VIDEO_SECOND = 1.0
}
