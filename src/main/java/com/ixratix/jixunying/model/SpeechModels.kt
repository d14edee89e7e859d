/*
 * Gives each provider's platform its default speech synthesis (TTS) and speech recognition (ASR)
 * models, its selectable TTS models and its suggested voices. The model tables are keyed by the
 * platform string that Thinking.platformOf derives from a ProviderConfig. The supportsTts and
 * supportsAsr checks only ask whether that key is in the matching defaults table. Voice lookups
 * instead work from the model name: they trim and lowercase it, then match it by prefix.
 */
package com.ixratix.jixunying.model

/**
 * 各平台的语音模型表:默认模型 / 可选列表 / 音色。小米只 mimo-v2.5-tts + v2.5 音色;智谱 glm-tts
 * (音色 tongtong/chuichui/xiaochen/jam/kazi/douji/luodo);MiniMax speech 2.8 两档
 * (音色仅给 male-qn-qingse,其余编号手填);阿里 qwen3-tts-flash(仅给 Cherry,其余编号手填)。
 */
object SpeechModels {

    /** 各平台默认 TTS / ASR 模型。 */
    private val ttsDefaults = mapOf(
        "mimo" to "mimo-v2.5-tts",
        "minimax" to "speech-2.8-turbo",
        "zhipu" to "glm-tts",
        "qwen" to "qwen3-tts-flash",
    )
    /**
     * There is no "qwen" entry here, so supportsAsr returns false and asrDefault returns null for
     * that platform.
     */
    private val asrDefaults = mapOf(
        "mimo" to "mimo-v2.5-asr",
        "minimax" to "asr-1.0",
        "zhipu" to "glm-asr-2512",
    )

    /** 各平台可选合成模型。 */
    private val ttsLists = mapOf(
        "mimo" to listOf("mimo-v2.5-tts"),
        "minimax" to listOf("speech-2.8-turbo", "speech-2.8-hd"),
        "zhipu" to listOf("glm-tts"),
        "qwen" to listOf("qwen3-tts-flash"),
    )

    /** 该平台可选 TTS 模型(无则空列表)。 */
    fun ttsListOf(p: ProviderConfig): List<String> = ttsLists[Thinking.platformOf(p)] ?: emptyList()

    /** 该平台当前 ASR 模型(即默认 ASR 模型)。 */
    fun asrModelOf(p: ProviderConfig): String? = asrDefaultOf(p)

    /** 此平台是否支持调节语速(只 MiniMax + 智谱)。 */
    fun supportsSpeed(platform: String): Boolean = platform == "minimax" || platform == "zhipu"

    /** 该平台是否支持 TTS(有默认 TTS 模型即支持)。 */
    fun supportsTts(p: ProviderConfig): Boolean = Thinking.platformOf(p) in ttsDefaults

    /** 该平台是否支持 ASR(有默认 ASR 模型即支持)。 */
    fun supportsAsr(p: ProviderConfig): Boolean = Thinking.platformOf(p) in asrDefaults

    /** 该平台默认 TTS 模型(无则 null)。 */
    fun ttsDefault(platform: String): String? = ttsDefaults[platform]
    /**
     * Returns null for any platform key missing from the ASR table, including "qwen".
     */
    fun asrDefault(platform: String): String? = asrDefaults[platform]

    /**
     * Resolves the platform from the config first, so a provider whose platform is unrecognised
     * gets null.
     */
    fun ttsDefaultOf(p: ProviderConfig): String? = ttsDefault(Thinking.platformOf(p))
    fun asrDefaultOf(p: ProviderConfig): String? = asrDefault(Thinking.platformOf(p))

    /**
     * 各 TTS 模型推荐音色(value,label)。
     * 未识别的模型返回空;qwen 与 MiniMax 只给官方例子一个。
     */
    fun voices(model: String): List<Pair<String, String>> {
        // Only the matching is normalised, so " Speech-2.8-HD " still hits the "speech-" branch;
        // the returned voice values keep their own case, such as "Mia" and "Cherry".
        val m = model.trim().lowercase()
        return when {
            m.startsWith("mimo") -> listOf(
                "mimo_default" to "默认",
                "冰糖" to "冰糖", "茉莉" to "茉莉", "苏打" to "苏打", "白桦" to "白桦",
                "Mia" to "Mia", "Chloe" to "Chloe", "Milo" to "Milo", "Dean" to "Dean",
            )
            m.startsWith("glm-tts") -> listOf(
                "tongtong" to "tongtong（默认）", "chuichui" to "chuichui", "xiaochen" to "xiaochen",
                "jam" to "jam", "kazi" to "kazi", "douji" to "douji", "luodo" to "luodo",
            )
            // One prefix covers both speech-2.8-turbo and speech-2.8-hd, so both MiniMax models
            // get the same single voice.
            m.startsWith("speech-") -> listOf(
                "male-qn-qingse" to "male-qn-qingse（官方例子，其他编号手填）",
            )
            m.startsWith("qwen3-tts") -> listOf(
                "Cherry" to "Cherry（官方例子，其他编号手填）",
            )
            else -> emptyList()
        }
    }

    /** 该 TTS 模型默认音色(mimo_default / tongtong / male-qn-qingse / Cherry);未识别则空(手填)。 */
    fun defaultVoice(model: String): String {
        // Each branch returns the first value of the matching voices() list, so the prefixes and
        // their order must stay identical to those in voices().
        val m = model.trim().lowercase()
        return when {
            m.startsWith("mimo") -> "mimo_default"
            m.startsWith("glm-tts") -> "tongtong"
            m.startsWith("speech-") -> "male-qn-qingse"
            m.startsWith("qwen3-tts") -> "Cherry"
            else -> ""
        }
    }
}
