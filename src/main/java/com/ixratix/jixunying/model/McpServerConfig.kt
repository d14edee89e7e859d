package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 一个外接 MCP 服务：命令行启动（command + args）或 HTTP 地址（url）。 */
@Serializable
data class McpServerConfig(
    val name: String,
    val command: String = "",
    val args: List<String> = emptyList(),
    val url: String = "",
    val enabled: Boolean = true,
)
