package com.ixratix.jixunying.engine

/**
 * Each ID is a fixed string with the "tool:" prefix, and any stored or compared copy must match it
 * exactly.
 */
const val PAINTER_ID = "tool:image"
const val CHAIR_ID = "tool:chair"
const val CODE_ID = "tool:code"
const val VIDEO_ID = "tool:video"

const val MAX_PHOTO_TRIES = 6
const val MAX_TOOL_USES = 40

const val SLIM_HISTORY = 6
const val SLIM_TOOL_TOKENS = 2000

val SLIM_TOOLS: Set<String> = setOf(
    "list_folder", "find_files", "search_in_files", "read_document", "write_file",
    "edit_file", "delete_file", "run_command", "read_output", "stop_process"
)

// 没有能画图的服务商时给用户的提示。
const val NO_IMAGE_MODEL = "还没有能画图的服务商。到 设置 → 模型服务 添加任意一家能画图的平台并填 Key：千问AI平台或阿里百炼（千问图像，画里的中文字写得准）、火山方舟（豆包 Seedream）、MiniMax（image-01）、智谱开放平台（cogview-3-flash 免费，但写不好字）等都行。加好以后在聊天里说「画一张……」就会自动用它，不用别的设置。"
