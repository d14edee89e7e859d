package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 运行期的"每个目标玻璃参数"集合——UI 通过它拿到 / 改各 surface 的参数。
 *
 * 缺失的 target 走 [GlassDefaults]。
 */
@Serializable
data class GlassTuning(
    val byTarget: Map<String, GlassParams> = emptyMap(),
    val presets: List<GlassPreset> = emptyList(),
) {
    /** 拿一个 target 的实际参数：显式覆盖优先，否则用默认。 */
    fun paramsFor(t: GlassTarget): GlassParams = byTarget[t.name] ?: GlassDefaults.of(t)

    /** 改一个 target（返回新实例）。 */
    fun with(t: GlassTarget, p: GlassParams): GlassTuning =
        copy(byTarget = byTarget + (t.name to p))

    /** 重置一个 target 回默认：从 byTarget 里移除，paramsFor 会自动返回 GlassDefaults.of(t)。 */
    fun reset(t: GlassTarget): GlassTuning = copy(byTarget = byTarget - t.name)

    /** 把当前所有 target 的实际参数（含默认）取出来；不在 byTarget 里的也带上默认值。 */
    fun snapshot(): Map<String, GlassParams> = GlassTarget.entries.associate { it.name to paramsFor(it) }

    /** 应用预设——覆盖 byTarget，但只对 GlassTarget 中存在的 target 生效，其余键忽略。 */
    fun apply(p: GlassPreset): GlassTuning {
        // Only GlassTarget names are ever read back by paramsFor, so any other key would sit
        // unused in byTarget and still be serialized.
        val filtered = p.params.filterKeys { name -> GlassTarget.entries.any { it.name == name } }
        // Preset values win on duplicate keys, and targets the preset omits keep their current
        // overrides instead of resetting to defaults.
        return copy(byTarget = byTarget + filtered)
    }
}
