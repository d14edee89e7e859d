/*
 * Holds the catalog of video models, each with its resolution tiers, allowed seconds, aspect
 * ratios and accepted media kinds, and turns provider configs plus settings into a concrete line
 * and model. vendorOf sorts configs into DashScope or MiniMax by preset id and base URL.
 * candidates keeps the usable lines in priority order, and resolve picks one of them and a model,
 * falling back to vendor defaults when the model cannot take the requested media. Afterwards
 * resolutionFor, durationFor and ratioFor fit the requested values to that model, and the last
 * three helpers build pricing keys.
 */
package com.ixratix.jixunying.model

/** 视频生成：可选模型目录，以及按可用线路挑模型。 */
object VideoPick {

    /**
     * Vendor keys, returned by vendorOf and compared against VideoModel.vendor.
     */
    const val DASHSCOPE = "dashscope"
    const val MINIMAX = "minimax"

    /** 默认选用的视频模型：万相 3.0。 */
    const val DEFAULT_MODEL = "wan3.0-video"

    /**
     * Wan 3.0 models accept every kind in VideoMediaUse.all, kept as a set for the membership
     * checks in resolveOk.
     */
    private val WAN30_MEDIA = VideoMediaUse.all.toSet()

    /** MiniMax H3 能收的素材种类。 */
    private val H3_MEDIA = setOf("first_frame", "last_frame", "reference_image", "reference_video", "reference_audio")

    private val WIDE: List<String> = listOf("16:9", "9:16", "1:1", "4:3", "3:4", "21:9")

    /** 可选的视频生成模型目录。 */
    val models: List<VideoModel> = listOf(
        VideoModel(
            "wan3.0-video", "万相 3.0（推荐，最便宜的 480P 也能用，可开关声音；能用图、视频、音频、文档、网页当素材）",
            listOf("480P", "720P", "1080P"),
            2, 30, audioSwitch = true, ratios = WIDE, media = WAN30_MEDIA),
        VideoModel(
            "wan3.0-video-prime", "万相 3.0 高速版（更快，更贵；素材同万相 3.0）",
            listOf("480P", "720P", "1080P"),
            2, 30, audioSwitch = true, ratios = WIDE, media = WAN30_MEDIA),
        VideoModel(
            "happyhorse-1.1-t2v", "HappyHorse 1.1（有声，只能文生视频）",
            listOf("480P", "720P", "1080P"),
            3, 15, ratios = listOf("16:9", "9:16", "1:1", "4:3", "3:4", "4:5", "5:4", "9:21", "21:9"),
            watermarkDefault = true),
        VideoModel(
            "wan2.7-t2v", "万相 2.7（有声，多镜头，只能文生视频）", listOf("720P", "1080P"),
            2, 15),
        /* 以下旧模型按具体像素尺寸下单 */
        VideoModel(
            "wan2.6-t2v", "万相 2.6（有声，只能文生视频）", listOf("720P", "1080P"),
            2, 15, bySize = true, sizes = mapOf("720P" to "1280*720", "1080P" to "1920*1080")),
        VideoModel(
            "wan2.2-t2v-plus", "万相 2.2（无声，固定 5 秒，只能文生视频）", listOf("480P", "1080P"),
            5, 5, bySize = true, sizes = mapOf("480P" to "832*480", "1080P" to "1920*1080")),
        VideoModel(
            "wanx2.1-t2v-turbo", "万相 2.1 极速（无声，固定 5 秒，只能文生视频）", listOf("480P", "720P"),
            5, 5, bySize = true, sizes = mapOf("480P" to "832*480", "720P" to "1280*720")),

        /* ── MiniMax ── */
        VideoModel(
            "MiniMax-H3-Max", "MiniMax H3 极速版（海螺，480P / 768P，5～15 秒；能用图、视频、音频当素材）",
            listOf("480P", "768P"),
            5, 15, ratios = WIDE, vendor = MINIMAX, media = H3_MEDIA),
        VideoModel(
            "MiniMax-H3", "MiniMax H3（海螺，768P / 2K，4～15 秒；能用图、视频、音频当素材）",
            listOf("768P", "2K"),
            4, 15, ratios = WIDE, vendor = MINIMAX, media = H3_MEDIA),
    )

    /** 按厂商给个默认模型。 */
    fun defaultFor(vendor: String): VideoModel =
        model(if (vendor == MINIMAX) "MiniMax-H3-Max" else DEFAULT_MODEL)

    /**
     * Lookup trims the id and ignores case, so " WAN2.7-T2V " finds wan2.7-t2v. An unknown id
     * still yields a model, labelled with the trimmed id and allowing 2 to 15 seconds, so callers
     * such as defaultFor always get a result.
     */
    fun model(id: String): VideoModel =
        models.firstOrNull { it.id.equals(id.trim(), true) }
        /* 目录里没有的 id 原样透传，给一套通用的分辨率和时长 */
            ?: VideoModel(id.trim(), id.trim(), listOf("480P", "720P", "1080P"),
                2, 15)

    /* ── 智能选择：候选厂商 = 千问 / DashScope（万相）与 MiniMax ── */

    /** 按预设和接口地址认出线路所属的视频厂商；认不出返回 null。 */
    fun vendorOf(p: ProviderConfig): String? {
        // Only the URL is lowercased; presetId is compared as given.
        val base = p.baseUrl.lowercase()
        // DashScope is tested first, so a config matching both vendors' patterns counts as
        // DashScope.
        if (p.presetId == "qianwen" || p.presetId.startsWith("dashscope") ||
            base.contains("dashscope") || base.contains("qianwenaiapi") ||
            base.contains("maas.aliyuncs")) return VideoPick.DASHSCOPE
        if (p.presetId == "minimax" || base.contains("api.minimaxi.com") ||
            base.contains("api.minimax.cn")) return VideoPick.MINIMAX
        return null
    }

    fun supports(p: ProviderConfig): Boolean = vendorOf(p) != null

    /** 能用且能生成视频的线路：千问预设排最前，其次 DashScope，再次其它。 */
    fun candidates(providers: List<ProviderConfig>): List<ProviderConfig> =
        providers.filter { ImagePick.usable(it) && supports(it) }
            .sortedBy { p -> if (p.presetId == "qianwen") 0 else if (vendorOf(p) == VideoPick.DASHSCOPE) 1 else 2 }

    /** 当前可用线路实际覆盖到的视频模型。 */
    fun modelsFor(providers: List<ProviderConfig>): List<VideoModel> {
        // Only vendors that have a usable line count, so a catalog model is offered only when its
        // vendor is reachable.
        val vendors = candidates(providers).mapNotNull { vendorOf(it) }.toSet()
        return models.filter { it.vendor in vendors }
    }

    /**
     * 按设置挑线路和模型：先用设置里选的线路，没有就找与所选模型同厂家的线路，再不行取第一条。
     * 模型收不下要的素材时，先换该线路的默认模型，再换其它线路的默认模型，并附上说明。
     */
    fun resolve(state: AppState, need: Set<String> = emptySet()): VideoChoice? {
        val videoGen = state.settings.videoGen
        /* 视频开关关了就不生成 */
        if (!videoGen.enabled) return null
        // With no usable line there is nothing to run on, so the result is null rather than a
        // choice.
        val cand = candidates(state.providers); if (cand.isEmpty()) return null
        val picked = model(videoGen.modelId)
        val p = cand.firstOrNull { it.id == videoGen.providerId }
            ?: cand.firstOrNull { vendorOf(it) == picked.vendor }
            ?: cand.first()
        // The non-null assertion holds because candidates keeps only lines whose vendorOf is
        // non-null.
        val vendor = vendorOf(p)!!
        // A model from another vendor is swapped for this line's default; for example, picking
        // MiniMax-H3 with only a DashScope line gives wan3.0-video.
        val m = if (picked.vendor != vendor) defaultFor(vendor) else picked
        // An empty need always passes, so without media requirements the chosen model is used with
        // no note.
        if (resolveOk(need, m)) return VideoChoice(p.id, p.name, m)
        // The missing kinds are measured against m, the model from settings, and only appear in
        // the notes below.
        val missing = need.filter { it !in m.media }.joinToString("、") { VideoMediaUse.label(it) }
        val fallback = defaultFor(vendor).takeIf { resolveOk(need, it) }
        if (fallback != null)
            return VideoChoice(p.id, p.name, fallback,
                "设置里选的 ${m.id} 收不了$missing，这次改用 ${fallback.id}")
        // The loop walks candidates in priority order; p itself comes up again but its default has
        // already failed the check.
        for (other in cand) {
            val otherModel = defaultFor(vendorOf(other)!!)
            if (resolveOk(need, otherModel))
                return VideoChoice(other.id, other.name, otherModel,
                    "${p.name} 的 ${m.id} 收不了$missing，这次改用 ${other.name} 的 ${otherModel.id}")
        }
        /* 哪里都收不下：照设置用，不附说明 */
        return VideoChoice(p.id, p.name, m)
    }

    private fun resolveOk(need: Set<String>, m: VideoModel) = need.all { it in m.media }

    /** 你选的分辨率；模型没有就往上找最近的可用档，再没有就用模型的第一档。 */
    fun resolutionFor(m: VideoModel, wanted: String): String {
        // Normalising lets "720p " match "720P".
        val w = wanted.trim().uppercase()
        if (w in m.resolutions) return w
        val order = listOf("480P", "720P", "768P", "1080P", "2K")
        // An unknown tier gives indexOf -1, which becomes 0, so the search starts at 480P. For
        // example, 720P on MiniMax-H3-Max moves up to 768P, while 2K on wan2.7-t2v finds nothing
        // higher and falls back to 720P.
        val idx = order.indexOf(w).coerceAtLeast(0)
        return order.drop(idx).firstOrNull { it in m.resolutions } ?: m.resolutions.first()
    }

    /** 你选的秒数，夹在该模型允许范围。 */
    fun durationFor(m: VideoModel, wanted: Int): Int = wanted.coerceIn(m.minSec, m.maxSec)

    /** 你选的画幅；模型不支持就用 16:9。 */
    fun ratioFor(m: VideoModel, wanted: String): String {
        val w = wanted.trim()
        return w.takeIf { it in m.ratios } ?: "16:9"
    }

    /** 计价条目名：「图片」按图计，其它按「模型 + 分辨率（+ 附加项）」计。 */
    fun billingModel(modelId: String, resolution: String, extra: String = ""): String = when {
        // For example, ("MiniMax-H3", "2K") gives "MiniMax-H3 2K"; with extra "图片" the resolution
        // is dropped.
        extra == "图片" -> "$modelId 图片"
        extra.isEmpty() -> "$modelId $resolution"
        else -> "$modelId $resolution $extra"
    }

    /** 免费计价的图片张数。 */
    fun freeImages(modelId: String): Int =
        if (modelId.equals("MiniMax-H3-Max", true)) 2 else 5

    /** 查价用的平台键：qwen / minimax。 */
    fun pricePlatform(m: VideoModel): String =
        if (m.vendor == MINIMAX) "minimax" else "qwen"
}
