package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 记忆系统设置。
 *
 * - [enabled]：是否启用记忆（默认 true）
 * - [autoExtract]：是否自动从对话中提取记忆（默认 true）
 * - [recorderProviderId] / [recorderModelId]：选择哪个模型负责写记录员总结（默认为空）
 * - [compressAt]：上下文超过多少字符后触发压缩（默认 24000）
 * - [stances]：是否启用「固定立场心智模型」总开关（默认 true）
 * - [judgeProviderId] / [judgeModelId]：选择哪个模型充当裁判（默认为空）
 * - [judgeAnonymous]：裁判是否盲评（默认 true）
 * - [aiVerify]：是否启用「AI 判定器」总开关（默认 true）
 * - [countAiVerdict]：AI 判完成是否计入积分（默认 true）
 * - [mode]：系统模式；空串 "" 表示未定（默认）
 */
@Serializable
data class MemorySettings(
    val enabled: Boolean = true,
    val autoExtract: Boolean = true,
    val recorderProviderId: String = "",
    val recorderModelId: String = "",
    val compressAt: Int = 24000,
    val stances: Boolean = true,
    val judgeProviderId: String = "",
    val judgeModelId: String = "",
    val judgeAnonymous: Boolean = true,
    val aiVerify: Boolean = true,
    val countAiVerdict: Boolean = true,
    val mode: String = "",
)
