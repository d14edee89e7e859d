package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

// ───────────────────────── 编程模式（AI Coding）─────────────────────
@Serializable
data class CodeSettings(
    val shell: String = "powershell",           // 执行命令时用的外壳
    val commandTimeoutSec: Int = 300,          // 命令超时（秒）
    val maxSteps: Int = 40,                    // 一次任务最多执行的步数
    val allowPhone: Boolean = false,             // 编程模式下手机能力默认关
    // 控制与扩展
    val ghPath: String = "",                    // GitHub CLI 路径
    val mcpServers: List<McpServerConfig> = emptyList(),
    val hookAfterEdit: String = "",            // 每次改完文件后运行的命令
    val hookAfterTask: String = "",            // 任务收尾后运行的命令
    // 已安装 CLI 的路径覆盖
    val claudePath: String = "",
    val codexPath: String = "",
    val geminiPath: String = "",
    // 本地 Agent 设置
    val localWorkspace: String = "",
    val localRules: String = "",
    val agentProfiles: List<AgentProfile> = emptyList(),
)
