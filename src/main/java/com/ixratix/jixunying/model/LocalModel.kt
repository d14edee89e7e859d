/*
 * Detects local model endpoints and holds fixes shared by members and code specs. isLocal matches
 * the ollama or lmstudio presets, or a local URL on port 11434 or 1234; slimOn uses an explicit
 * slim value first, else isLocal, and never slims Claude Code or CLI-agent specs.
 */
package com.ixratix.jixunying.model

/**
 * 本地小模型的对症补丁——写一处，app 和编程助手共用。
 */
object LocalModel {

    /** 判断端点是否为本地模型：预设是 ollama / lmstudio，或地址指向本机的 11434 / 1234 端口。 */
    fun isLocal(p: ProviderConfig?): Boolean =
        p != null && (
            p.presetId in setOf("ollama", "lmstudio") ||
            // 自管端点：地址指向本机且端口为 11434 或 1234 也算本地
            (ImagePick.isLocalUrl(p.baseUrl) &&
                Regex(":(11434|1234)(/|$)").containsMatchIn(p.baseUrl))
            )

    /** 本人对一个端点的瘦身开关：档案上写了就听，没写按接线判。 */
    fun slimOn(m: Member, p: ProviderConfig?): Boolean =
        m.slim ?: isLocal(p)

    /** 同上，编程助手版。 */
    fun slimOn(spec: CodeSpec, p: ProviderConfig?): Boolean =
        if (spec.isClaudeCode || spec.isCliAgent) false else (spec.slim ?: isLocal(p))

    /** 本地模型专用安全准则。用户没填时使用这份默认版。 */
    const val DEFAULT_RULES =
        "- 新建、修改、删除文件只能在工作区里；工作区外面的文件只能读，不能写、不能改、不能删。\n" +
        "- 系统和软件的文件夹（Windows、Program Files、ProgramData、AppData）不碰。\n" +
        "- 要删文件、删文件夹、移动东西，先说清楚要删什么。\n" +
        "- 拿不准就先问用户，不要猜路径、不要猜用户的意思。"

    /**
     * Trimming first means whitespace-only user rules also fall back to DEFAULT_RULES.
     */
    fun rules(s: CodeSettings): String =
        s.localRules.trim().ifBlank { DEFAULT_RULES }

    const val FOLDER = "本地AI模型工作区"

    /**
     * 一轮 system 里补丁段落用多少字符。
     *
     * 统一预算：一个模型一个量。按可用上下文（contextOk）定，没有则取标称窗口的四分之一，
     * 取十分之一后限定在 300～3000，再放宽两成。
     */
    fun memoryChars(mi: ModelInfo?): Int {
        // Null or non-positive sizes skip a branch, e.g. contextWindow 32000 gives 8000.
        val w = when {
            (mi?.contextOk ?: 0) > 0 -> mi!!.contextOk
            (mi?.contextWindow ?: 0) > 0 -> mi!!.contextWindow / 4
            else -> 2000 // 一无所知按轻档
        }
        // Example: w 8000 gives 800 then 960; w 2000 clamps to 300 then 360; the cap is 3600.
        return ((w / 10).coerceIn(300, 3000) * 1.2).toInt()
    }
}
