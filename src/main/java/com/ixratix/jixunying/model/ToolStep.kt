/*
 * Serializable record of one tool step, holding its kind, input, output, sources, success flag and
 * optional card data such as a file change and approval state.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Every field except kind and input has a default, so kotlinx.serialization can decode data that
 * omits those fields.
 */
@Serializable
data class ToolStep(
    val kind: String,
    val input: String,
    val sources: List<SearchSource> = emptyList(),
    val ok: Boolean = true,
    val note: String = "",
    // 卡片类步骤的本地步骤编号。
    val id: String = "",
    val output: String = "",
    // 写入类卡片当前状态。
    val approval: String = "",
    val change: FileChange? = null,
    val scopeDir: String = "",
    val prefix: String = "",
    val image: String = "",
    // 关联消息正文中第几个 tool 占位符之后插入该卡片（-1 为未指定）。
    val textAt: Int = -1,
    val trimmed: Boolean = false,
)
