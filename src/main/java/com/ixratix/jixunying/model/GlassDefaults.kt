/*
 * Builds glass parameter sets for each GlassTarget. `of` returns hardcoded corner radius and
 * surface values, with everything else left at GlassParams defaults. builtIns packages those
 * values and the shared tuned set into two presets keyed by target name.
 */
package com.ixratix.jixunying.model

/** 各 target 的内置默认值。 */
object GlassDefaults {
    /**
     * The when is exhaustive over GlassTarget, so a new target won't compile until it gets a
     * branch here. SIDEBAR and DIALOG return equal values.
     */
    fun of(t: GlassTarget): GlassParams = when (t) {
        GlassTarget.SIDEBAR -> GlassParams(cornerRadiusDp = 22f, surfaceLight = 0.38f, surfaceDark = 0.24f)
        GlassTarget.BAR     -> GlassParams(cornerRadiusDp = 22f, surfaceLight = 0.30f, surfaceDark = 0.18f)
        GlassTarget.CARD    -> GlassParams(cornerRadiusDp = 12f, surfaceLight = 0.38f, surfaceDark = 0.24f)
        GlassTarget.CONTROL -> GlassParams(cornerRadiusDp = 999f, surfaceLight = 0.10f, surfaceDark = 0.06f)
        GlassTarget.DIALOG  -> GlassParams(cornerRadiusDp = 22f, surfaceLight = 0.38f, surfaceDark = 0.24f)
    }

    /** 内置默认预设的 id：每个 target 使用硬编码的内置默认值。 */
    const val BUILT_IN_DEFAULT = "builtin-default"

    /** 调好的一组参数，内置调优预设中所有 target 共用（CONTROL 只改圆角）。 */
    val tuned = GlassParams(
        cornerRadiusDp = 36.200985f,
        blurRadiusDp = 0f,
        refractionHeightDp = 48f,
        refractionAmountDp = 64f,
        depthEffect = true,
        chromaticAberration = false,
        vibrancy = true,
        surfaceLight = 0f,
        surfaceDark = 0f,
        highlight = GlassHighlightParams(
            enabled = false,
            style = HighlightStyleKind.Default,
            widthDp = 0.47776306f,
            blurRadiusDp = 4.526637f,
            alpha = 1f,
            angleDeg = 185.30353f,
            falloff = 0.34610263f,
        ),
        shadow = GlassShadowParams(),
        tint = GlassTintParams(
            enabled = false,
            colorArgb = 4278225151,
            alpha = 0.75f,
        ),
    )

    /**
     * Id of the second built-in preset, which maps every target to tuned, except CONTROL, which
     * gets a copy with cornerRadiusDp 999f.
     */
    const val BUILT_IN_TUNED = "builtin-tuned"

    /**
     * Maps are keyed by enum name strings and built from GlassTarget.entries, so each preset holds
     * one entry per target.
     */
    val builtIns: List<GlassPreset> = listOf(
        GlassPreset(BUILT_IN_DEFAULT, "AI集训营默认", GlassTarget.entries.associate { it.name to of(it) }),
        GlassPreset(BUILT_IN_TUNED, "示例团队调好的",
            GlassTarget.entries.associate { it.name to
                if (it == GlassTarget.CONTROL) tuned.copy(cornerRadiusDp = 999f) else tuned
            }),
    )
}
