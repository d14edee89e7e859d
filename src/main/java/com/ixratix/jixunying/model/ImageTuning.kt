/*
 * Turns an image model name into per-model request settings and assembles them into one request
 * plan. Every model query first normalizes the name with bare, then checks prefixes in a fixed
 * order, so an earlier, narrower prefix wins over a broader one. plan is the main entry point: it
 * pulls together tail, maxChars, takesNegative, youngWomanPhoto, wantsRealSkin, rewrite and
 * targetPixels to build a Plan. profile, dropped and namedIn judge and recognize models, and
 * maxReferences caps reference images. The object keeps no mutable state; the regexes are built
 * once and reused.
 */
package com.ixratix.jixunying.model

/**
 * 三方图片模型调优：按型号给出图请求补审美描述、负面提示词、改写开关、目标像素和参考图上限。
 *
 * 按 key 里填的模型名（去掉 `SiliconFlow/` 这类渠道前缀，小写）逐个认。
 */
object ImageTuning {

    /** MiniMax 的提示词短于这个字数时才让官方改写。 */
    const val MINIMAX_REWRITE_BELOW = 80

    /** 通用负面提示词。 */
    const val NEGATIVE = "低分辨率、低质量、肢体变形、手指变形、颜色过度饱和、蜡像感、面部细节缺失" +
        "、皮肤过度光滑、AI 痕迹明显、构图混乱、文字模糊或扭曲"

    /** 年轻女性写真时追加的负面提示词。 */
    const val NEGATIVE_FACE = "显老、皱纹、法令纹、眼袋、皮肤暗沉粗糙、五官平淡、男性化的五官"

    /** 同上，提示词要真实皮肤时用。 */
    const val NEGATIVE_FACE_REAL = "显老、皱纹、法令纹、眼袋、皮肤暗沉粗糙、满脸痘印、五官平淡、路人长相、男性化的五官"

    /** qwen-image-3.0-pro 的目标像素。 */
    const val QWEN_PRO_1K_MAX = 1500L * 1500L

    /** 这个型号的判词：留用、放弃、未测。 */
    enum class Verdict { KEEP, DROP, UNTESTED }

    /**
     * @param family 给用户看的家族名
     * @param verdict 判词
     * @param note 一句口语：为什么
     */
    class Profile(val family: String, val verdict: Verdict, val note: String)

    /**
     * Lowercases the name and keeps only the part after the last slash, so
     * "SiliconFlow/Qwen-Image" becomes "qwen-image"; a name without a slash is just lowercased.
     */
    private fun bare(model: String): String =
        model.lowercase().substringAfterLast('/')

    /**
     * Uses exact equality on the bare name, unlike the prefix checks used everywhere else.
     */
    private fun isMiniMax(m: String) = m == "image-01" || m == "image-01-live"

    fun profile(model: String): Profile {
        val m = bare(model)
        // Branches are tried top to bottom. An unknown model gets an empty family and UNTESTED, so
        // dropped returns false for it.
        return when {
            m.startsWith("kling") ->
                Profile("可灵", Verdict.DROP, "手脚画畸形，用户实测后放弃")
            m.startsWith("cogview-4") ->
                Profile("智谱 CogView-4", Verdict.DROP, "脸好看但手脚畸形，用户实测后放弃")
            m.startsWith("glm-image") ->
                Profile("智谱 GLM-Image", Verdict.DROP, "脚画畸形，用户实测后放弃")
            // This single prefix covers every qwen-image version, including 3.0-pro and 2.1-turbo.
            m.startsWith("qwen-image") ->
                Profile(
                    "千问", Verdict.KEEP,
                    "结构最稳；人像本来容易画老，程序补了审美以后脸好看（3.0、3.0-pro、2.1-turbo 各画三张手脚都对）；" +
                        "qwen-image-3.0 一毛八、2K 大图，最划算"
                )
            // Only wan2.7 is profiled; other wan versions fall through to the empty default.
            m.startsWith("wan2.7") ->
                Profile("万相 2.7", Verdict.KEEP, "手脚稳、皮肤细节好；补了审美脸还是偏普通（程序自动补）")
            isMiniMax(m) ->
                Profile("MiniMax", Verdict.DROP, "便宜、脸年轻，但手脚时常画畸形，用户实测后放弃")
            m.startsWith("z-image") ->
                Profile("Z-Image", Verdict.KEEP, "一毛钱、几秒一张，脸好看，手脚三张都对（皮肤略亮）")
            m.startsWith("vidu") ->
                Profile("Vidu", Verdict.DROP, "人像常被平台审核拦，能出图的脸普通又贵，实测后放弃")
            m.startsWith("gpt-image") ->
                Profile("OpenAI", Verdict.UNTESTED, "官方 Key 直连、要走代理；按 token 计费，中等质量一张约三四毛钱；还没测")
            else -> Profile("", Verdict.UNTESTED, "")
        }
    }

    /** 这个型号的判词是不是放弃（见 [Verdict.DROP]）。 */
    fun dropped(model: String): Boolean = profile(model).verdict == Verdict.DROP

    /**
     * Chinese words match as bare substrings, while English words need word boundaries, so "woman"
     * matches but "womanly" does not.
     */
    private val FEMALE = Regex(
        "女孩|女生|女性|女子|女人|姑娘|美女|少女|女模|女演员|女明星|女主|新娘|小姐姐" +
            "|她|\\bwom[ae]n\\b|\\bgirls?\\b|\\blady\\b|\\bfemale\\b|\\bbride\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * The lookbehind keeps 女孩子 and 男孩子 from counting as minors. The English terms only have a
     * leading boundary, so "children" and "teenager" also match.
     */
    private val MINOR = Regex(
        "小孩|儿童|(?<![女男])孩子|女童|男童|宝宝|婴儿|幼儿|小朋友|小学生|初中生|中学生|未成年|萝莉" +
            "|\\bchild|\\bkids?\\b|\\bbaby|\\btoddler|\\bteen",
        RegexOption.IGNORE_CASE
    )
    private val OLDER = Regex(
        "中年|老年|老人|老奶奶|老太|奶奶|外婆|姥姥|大妈|阿姨|妇人|老妇|皱纹|白发" +
            "|middle-aged|elderly|old woman|grandma",
        RegexOption.IGNORE_CASE
    )

    /** 动漫、绘画等画风：这类图里的「女孩」不算真人写真。 */
    private val NOT_PHOTO = Regex(
        "动漫|二次元|卡通|插画|漫画|水墨|国画|工笔|油画|水彩|素描|像素|黏土|手办|Q版|剪纸|版画" +
            "|anime|cartoon|illustration|painting|sketch|pixel art|clay|chibi",
        RegexOption.IGNORE_CASE
    )
    /**
     * Captures one or two digits followed by 岁, 周岁 or "years old", e.g. "22岁" gives 22.
     */
    private val AGE = Regex("""(\d{1,2})\s*(?:岁|周岁|years? old)""", RegexOption.IGNORE_CASE)

    /**
     * Only the first age found counts; if none is found the result is null.
     */
    private fun age(prompt: String): Int? = AGE.find(prompt)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Removes a whole labelled list such as "禁止：…" up to the next 。 or newline. It runs before
     * INLINE_NEG, which would otherwise cut only up to the first comma and leave the rest of the
     * list behind.
     */
    private val LIST_NEG = Regex("(?:禁止|避免|negative prompt|avoid)\\s*[：:][^。\\n]*", RegexOption.IGNORE_CASE)
    /**
     * Removes text from a negating word up to the next comma, semicolon, period or newline.
     */
    private val INLINE_NEG = Regex(
        "(?:禁止|不要|避免|不得|切勿|不能出现|不出现|无任何|\\bno\\b)[^，,。；;\\n]*", RegexOption.IGNORE_CASE
    )

    /** 去掉「禁止：…」清单和「不要…」这类否定短句，只留真正想要画的内容。 */
    private fun wanted(prompt: String): String = INLINE_NEG.replace(LIST_NEG.replace(prompt, ""), "")

    /**
     * 是否年轻成年女性的真人写真：要提到女性，不能是动漫/绘画画风，不能涉及中老年或未成年；
     * 写了年龄的要在 18～34 岁之间，只写「少女」的要另有成年或年龄的说法。
     */
    fun youngWomanPhoto(prompt: String): Boolean {
        // Negated phrases are stripped first, so "22岁女生，不要卡通" is reduced to "22岁女生，" and the 卡通 no
        // longer triggers NOT_PHOTO.
        val s = wanted(prompt)
        if (!FEMALE.containsMatchIn(s) || NOT_PHOTO.containsMatchIn(s) ||
            OLDER.containsMatchIn(s) || MINOR.containsMatchIn(s)
        ) return false
        val age = age(s)
        // A stated age must fall in 18..34; for example, 35 is rejected.
        if (age != null && (age < 18 || age >= 35)) return false
        // "少女写真" alone is rejected, while "20岁少女" or any text that also says 成年 passes.
        return !s.contains("少女") || s.contains("成年") || age != null
    }

    /** 提示词里要真实皮肤、实拍质感的说法。 */
    private val REAL_SKIN = Regex(
        "毛孔|绒毛|磨皮|美颜|实拍|随手拍|手机拍|手机前置|生活照|抓拍|胶片|颗粒感|素颜|肤色不均" +
            "|皮肤纹理|皮肤质感|真实皮肤|塑料感|蜡感|瑕疵"
    )

    /**
     * Checks the raw prompt, not wanted(), so a negation such as "不要磨皮" still counts as asking for
     * real skin.
     */
    fun wantsRealSkin(prompt: String): Boolean = REAL_SKIN.containsMatchIn(prompt)

    /** 用户的话里是否点到了这个型号（完整名、去前缀的名字或家族别名）。 */
    fun namedIn(model: String, said: String): Boolean {
        val s = said.lowercase(); val m = model.lowercase()
        // Matches the full name, the bare name, or a family alias chosen by the bare name's
        // prefix.
        return s.contains(m) || s.contains(bare(m))
            || when {
                bare(m).startsWith("kling") -> listOf("可灵", "kling")
                // The cogview prefix here is broader than profile's cogview-4 check.
                bare(m).startsWith("cogview") || bare(m).startsWith("glm-image") -> listOf("智谱", "cogview", "glm-image", "glm image")
                isMiniMax(bare(m)) -> listOf("minimax", "海螺", "image-01")
                bare(m).startsWith("vidu") -> listOf("vidu", "生数")
                else -> emptyList()
            }.any { s.contains(it) }
    }

    /** 是否传负面提示词：qwen-image 和 wan 系列传，qwen-image-2.1 和 wan2.7 不传。 */
    fun takesNegative(model: String): Boolean {
        val m = bare(model)
        // These exclusions must come before the broader qwen-image and wan prefixes below, or both
        // models would return true.
        if (m.startsWith("qwen-image-2.1") || m.startsWith("wan2.7")) return false
        return m.startsWith("qwen-image") || m.startsWith("wan")
    }

    /** 官方提示词改写开关；null 表示不传。 */
    fun rewrite(model: String, prompt: String): Boolean? {
        val m = bare(model)
        // wan2.7 must be handled before the general wan branch, which would otherwise return true.
        if (m.startsWith("wan2.7")) return null
        if (m.startsWith("z-image")) return false
        // With the threshold of 80, a 60-character prompt gets true and an 80-character prompt
        // gets false.
        if (isMiniMax(m)) return prompt.length < MINIMAX_REWRITE_BELOW
        if (m.startsWith("qwen-image") || m.startsWith("wan")) return true
        return null
    }

    /** 目标像素数；null 表示不指定。 */
    fun targetPixels(model: String): Long? {
        val m = bare(model)
        return when {
            // Must precede the qwen-image branch. The values compare as 1500×1500 = 2,250,000
            // pixels versus 2048×2048 = 4,194,304.
            m.startsWith("qwen-image-3.0-pro") -> QWEN_PRO_1K_MAX
            m.startsWith("qwen-image") || m.startsWith("wan2.7") -> 2048L * 2048L
            // 1440×1440 = 2,073,600 pixels.
            m.startsWith("wan2.6") || m.startsWith("wan2.5") -> 1440L * 1440L
            else -> null
        }
    }

    /** 提示词字数上限，接上审美描述后超出就不接。 */
    private fun maxChars(model: String): Int {
        val m = bare(model)
        return when {
            // Any model not listed below falls back to 800 characters.
            isMiniMax(m) -> 1500
            // Like the qwen-image-3.0-pro check in targetPixels, this must stay above the qwen-image
            // branch, since a prefix match takes the first hit.
            m.startsWith("qwen-image-2.0") -> 1300
            m.startsWith("qwen-image") -> 4500
            m.startsWith("wan2.7") -> 5000
            else -> 800
        }
    }

    /**
     * 算出这次出图要发给上游的东西。
     *
     * 带参考图时不接审美描述，也不追加人脸的负面提示词；接上会超字数上限时也不接。
     */
    fun plan(model: String, prompt: String, refs: Int = 0): Plan {
        // When any reference image is attached, no aesthetic tail is computed at all.
        val aesthetic = if (refs > 0) null else tail(model, prompt)
        // The +1 counts the joining newline. For example, on qwen-image-2.0 a 1250-character
        // prompt plus a 60-character tail totals 1311, which exceeds 1300, so the tail is dropped.
        val added = if (aesthetic != null && prompt.length + aesthetic.length + 1 > maxChars(model)) null else aesthetic
        // Trailing whitespace is trimmed so the appended tail starts cleanly on its own line.
        val newPrompt = if (added != null) prompt.trimEnd() + "\n" + added else prompt
        // Face negatives are appended with "、" only when there are no references and the prompt is
        // a young-woman photo; the real-skin variant wins when wantsRealSkin matches.
        val neg = if (!takesNegative(model)) null else
            NEGATIVE +
                (if (refs == 0 && youngWomanPhoto(prompt)) "、" +
                    (if (wantsRealSkin(prompt)) NEGATIVE_FACE_REAL else NEGATIVE_FACE) else "")
        // The negative prompt is capped at 500 characters, and rewrite is judged on the original
        // prompt length. added becomes an empty string when nothing was appended.
        return Plan(newPrompt, added ?: "", neg?.take(500), rewrite(model, prompt), targetPixels(model))
    }

    /**
     * 往 prompt 尾巴接的审美描述；不是年轻女性写真、或型号不需要补时为 null。
     *
     * 只给 qwen-image 和 wan2.7 补；提示词要真实皮肤时换成保留皮肤纹理、不磨皮的说法。
     */
    fun tail(model: String, prompt: String): String? {
        // tail reads the age from the raw prompt, whereas youngWomanPhoto reads it from the
        // filtered text.
        if (!youngWomanPhoto(prompt)) return null
        val m = bare(model)
        val age = age(prompt)
        // No age or an age under 25 uses the "early twenties" phrasing; for example, 30 gets
        // "younger than actual age".
        val young = if (age == null || age < 25) "看起来二十出头" else "看起来比实际年龄年轻几岁"
        // The real-skin body keeps light texture and small flaws instead of the glossy, made-up
        // skin of the default body below.
        if (wantsRealSkin(prompt)) {
            val body = "人物$young，面容年轻好看：五官精致、骨相周正、轮廓清晰，眼睛明亮有神；" +
                "皮肤底子干净细腻，照描述保留轻微的真实纹理和小瑕疵，不磨皮、不打蜡，也不粗糙暗沉"
            return when {
                m.startsWith("qwen-image") -> "画面审美：脸按时尚人像摄影的理想化审美画；$body。"
                m.startsWith("wan2.7") -> "画面审美：脸按时尚人像摄影的理想化审美画；$body；五官柔美秀气，鼻子小巧，下颌线柔和。"
                else -> null
            }
        }
        val body = "人物$young，面容年轻好看：五官精致、轮廓清晰，眼睛明亮有神，妆容干净精致，皮肤透亮有光泽"
        // Models other than qwen-image and wan2.7 get null here, so plan appends nothing for them.
        return when {
            m.startsWith("qwen-image") -> "画面审美：时尚人像摄影、商业摄影的理想化审美；$body。"
            m.startsWith("wan2.7") -> "画面审美：时尚人像摄影的理想化审美；$body；五官柔美秀气，鼻子小巧，下颌线柔和，头发蓬松有层次、不贴在脸上。"
            else -> null
        }
    }

    /**
     * 出图请求要用的东西。
     *
     * [prompt] 发给上游的提示词（可能接上了审美描述）
     * [added] 接上去的那段，没接时为空
     * [negative] 负面提示词，型号不支持时为 null
     * [rewrite] 官方改写开关，null 表示不传
     * [pixels] 目标像素数，null 表示不指定
     * [seed] 随机种子，null 表示不指定
     */
    data class Plan(
        val prompt: String, val added: String, val negative: String?,
        val rewrite: Boolean?, val pixels: Long?, val seed: Long? = null
    )

    /** 参考图张数上限。 */
    fun maxReferences(model: String): Int {
        val m = bare(model)
        return when {
            // Must precede the qwen-image branch, which would otherwise cap qwen-image-2.1 at 3.
            m.startsWith("qwen-image-2.1") -> 10
            m.startsWith("qwen-image") -> 3
            m.startsWith("wan2.7") -> 9
            else -> 0
        }
    }
}
