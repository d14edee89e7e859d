/*
 * Pairs an agent ID with its reads and rules text.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding requires it.
 */
@Serializable
data class AgentProfile(
    val id: String,
    val reads: String = "",       // Agent 读取的内容
    val rules: String = ""        // Agent 规则
)
