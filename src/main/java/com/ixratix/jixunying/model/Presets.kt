/*
 * Keeps a fixed, ordered table of provider presets plus lookups over it. The lookups read only
 * this table and the ProviderConfig they are given.
 */
package com.ixratix.jixunying.model

/** 内置的模型服务预设：名字、默认地址、接口种类。地址只是默认值，存进 ProviderConfig 后可改。 */
object Presets {
    /**
     * kind defaults to "openai", and only the chatgpt entry sets another value.
     */
    class Preset(val id: String, val name: String, val baseUrl: String, val kind: String = "openai")

    /**
     * Order matters: byId falls back to the last entry, so "custom" must stay at the end.
     */
    val all: List<Preset> = listOf(
        Preset("deepseek", "DeepSeek", "https://api.deepseek.com"),
        Preset("zhipu", "智谱", "https://open.bigmodel.cn/api/paas/v4"),
        Preset("qianwen", "千问AI平台", "https://dashscope.aliyuncs.com/compatible-mode/v1"),
        Preset("minimax", "MiniMax", "https://api.minimaxi.com/v1"),
        Preset("mimo", "小米 MiMo", "https://api.xiaomimimo.com/v1"),
        Preset("kimi", "Kimi", "https://api.moonshot.cn/v1"),
        Preset("openai", "OpenAI", "https://api.openai.com/v1"),
        Preset("anthropic", "Anthropic", "https://api.anthropic.com/v1"),
        Preset("gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai"),
        Preset("openrouter", "OpenRouter", "https://openrouter.ai/api/v1"),
        Preset("chatgpt", "ChatGPT", "https://chatgpt.com/backend-api/codex", kind = "chatgpt"),
        Preset("ollama", "Ollama（本地）", "http://127.0.0.1:11434/v1"),
        Preset("lmstudio", "LM Studio（本地）", "http://127.0.0.1:1234/v1"),
        Preset("custom", "自定义", ""),
    )

    /** 认不得的 id 给自定义。 */
    fun byId(id: String): Preset = all.firstOrNull { it.id == id } ?: all.last()

    /**
     * Either marker is enough: kind "chatgpt" or presetId "chatgpt" each counts on its own.
     */
    fun isChatGpt(p: ProviderConfig): Boolean = p.kind == "chatgpt" || p.presetId == "chatgpt"
}
