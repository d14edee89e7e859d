/*
 * Keeps the in-app guide as data and turns a mode string plus a global page index into the pages,
 * header label, counter and chapter position that the guide shows. Content comes in three shapes:
 * the chapters list looked up by id, a flat tour list built from local chapters whose titles are
 * dropped, and whatsNew pages keyed by the two-part version key. A page may carry a go action that
 * moves AppController to the screen it describes; most helpers below clear the settings tab and
 * main page before switching the sidebar. Modes are "new", "adv" and "ch:<id>", and anything else
 * means the tour; due picks which run to start with.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role

/* ── 功能环游 · 使用指南 ─────────────────────────────────────────────
   内容（章节 / 进阶 / 首装 / 更新）都在这一个文件里。 */
object Guide {

    /**
     * One guide step. target may be null, where is free text that chapterForPage matches against
     * page titles, and go is an action on AppController that defaults to a no-op.
     */
    class Page(
        val target: String?,       // 高亮目标名，可为空
        val emoji: String,
        val title: String,
        val body: String,          // 一句话讲清这页干嘛用
        val where: String = "",    // 点哪儿去那一页
        val drawer: Boolean = false,
        val dialog: String? = null,   // 要弹出的对话框
        val go: (AppController) -> Unit = {},   // 翻到这页时执行的跳转
    )

    /**
     * A titled group of pages. id is the key used by chapter(), nextChapter() and the "ch:<id>"
     * mode, and spot() counts through pages in list order.
     */
    class Chapter(
        val id: String,
        val title: String,
        val desc: String,
        val essential: Boolean,    // 新手必看
        val pages: List<Page>,
    )

    /**
     * Shared go action for chat pages. It closes settings and any main page and shows the chat
     * sidebar. It keeps the open conversation only if that conversation still exists and is not a
     * code one; otherwise it opens the most recently updated conversation that is neither code nor
     * archived. When no such conversation exists nothing is opened, so currentConvId keeps its old
     * value, possibly a code conversation. It sits above the lists that capture it because object
     * properties initialize top to bottom.
     */
    private val chat: (AppController) -> Unit = { c ->
        c.settingsTab = null; c.page = null; c.sidebarTab = SidebarTab.CHAT
        val s = c.backend.store.state.value
        val keep = c.currentConvId?.let { s.conversation(it) }
        if (c.currentConvId == null || keep == null || keep.isCode)
            s.conversations.filter { !it.isCode && !it.archived }.maxByOrNull { it.updatedAt }
                ?.let { c.openConversation(it.id) }
    }

    /**
     * These are the only chapters that chapter(), nextChapter() and the "ch:<id>" mode can find.
     * The chapters inside tour are not among them.
     */
    val chapters = listOf(
        Chapter("set-ai", "先接模型 · 就能聊", "没模型什么都跑不动——这四步接通第一把钥匙",
            essential = true, pages = listOf(
                Page("set-acct", "☁", "建号", "邮箱注册登录——配置跟着号走、手机电脑都行。",
                    where = "❶ 左下 ·「还没号？点这儿建」（没号点 ·「↗ 官网」上网址发邮件）→「登录设置」", drawer = true),
                Page("set-ai", "🔑", "接模型", "填 base_url 和钥匙（DeepSeek / OpenAI / Claude / Grok / Gemini…都认）。",
                    where = "点 ·「❶ 接模型 →」", drawer = true, go = settings(SettingsTab.PROVIDERS)),
                Page("set-ai-choices", "：", "选模型", "「启用的模型」开绿点就进下拉；选哪只默认看「❶ 用哪只模型 ★默认」",
                    where = "❷ 选模型 · 点「AI 配置」→「选模型 ★」", drawer = true, go = settings(SettingsTab.PROVIDERS)),
                Page("top-pantheon", "◇", "众神 · 很多只模型一际",
                    "持短工具点「◇ 众神 · 东家拿了没」（手机在右上「的」）会被领进「众神殿」——猫不在里面，那是计算机（格言、转述、猫做不到的），剩下的都是神：别跳去设置。", drawer = true,
                    go = page(MainPage.STANCES)),
                Page("chat-compose", "✎", "发第一句", "选好模型就跟它聊；会话圈就是你的绿马。",
                    where = "❸ 点「新建对话」就能发", drawer = true, go = chat))),
    )

    /**
     * Builds a go action that switches the sidebar to chat and opens the given main page, without
     * touching settingsTab.
     */
    private fun page(page: MainPage): (AppController) -> Unit = { c ->
        c.sidebarTab = SidebarTab.CHAT; c.openPage(page)
    }
    /**
     * Builds a go action that opens settings at the given tab. settingsHome is written after
     * openSettings, so its false value wins over anything that call sets.
     */
    private fun settings(tab: SettingsTab): (AppController) -> Unit = { c ->
        c.openSettings(tab); c.settingsHome = false   // 章节直达：别停目次，直接坐进那一页
    }
    /** 回到聊天首页，不选任何会话。 */
    private fun home(c: AppController) {
        // Unlike chat, this clears currentConvId instead of choosing a conversation.
        c.settingsTab = null; c.page = null; c.sidebarTab = SidebarTab.CHAT; c.currentConvId = null
    }
    /** 打开聊天，记下当前会话里最后一条已完成的回答。 */
    private fun lastAnswer(c: AppController) { chat(c); c.guideAnswerId = c.currentConvId?.let { c.backend.store.messages.value[it]?.lastOrNull { m -> m.role != Role.USER && m.status == MsgStatus.DONE && m.content.isNotBlank() }?.id } }
    /**
     * The user-side twin of lastAnswer. After chat picks a conversation, it stores the id of the
     * last non-blank USER message in guideAskId and also focuses it; status is not checked here.
     * Both ids end up null when there is no current conversation, no message list for it, or no
     * match.
     */
    private fun lastAsk(c: AppController) { chat(c); c.guideAskId = c.currentConvId?.let { c.backend.store.messages.value[it]?.lastOrNull { m -> m.role == Role.USER && m.content.isNotBlank() }?.id }; c.focusMessageId = c.guideAskId }
    /**
     * Go action for group-chat pages. It shows the WOLF sidebar and resets wolfView and
     * wolfShowLast, and it leaves the current conversation alone.
     */
    private fun wolf(c: AppController) { c.settingsTab = null; c.page = null; c.sidebarTab = SidebarTab.WOLF; c.wolfView = ""; c.wolfShowLast = false }
    /**
     * Code-tab counterpart of chat. It always opens the newest non-archived code conversation,
     * even if one is already open, and leaves currentConvId unchanged when there is none.
     */
    private fun code(c: AppController) {
        c.settingsTab = null; c.page = null; c.sidebarTab = SidebarTab.CODE
        c.backend.store.state.value.conversations.filter { it.isCode && !it.archived }.maxByOrNull { it.updatedAt }?.let { c.openConversation(it.id) }
    }

    /**
     * Vararg shorthand for Chapter, used by tour so that pages can be listed inline.
     */
    private fun chapterOf(
        id: String,
        title: String,
        desc: String,
        essential: Boolean,
        vararg pages: Page,
    ): Chapter = Chapter(id, title, desc, essential, pages.toList())

    // ── 进阶 ──────
    val advancedChapters: List<Chapter> = emptyList()

    /** 版本键：取版本号前两段（1.22.0 → "1.22"）。 */
    fun versionKey(v: String = "1.22.0") = v.split('.').take(2).joinToString(".")

    /** {版本键 → 这一版新加的页}。 */
    val whatsNew: Map<String, List<Page>> = mapOf(
        versionKey("1.22.0") to listOf(
            Page("hyphen", "🐛", "几只 BUG", "斜体外露 / 列表滚到底不见箭头 / 敲代码以后的编表卡不浮空了。", go = chat),
            Page("flow", "🌊", "瀑布档案", "↺换脸 ⌨开键盘 ⤓收起 蹄蹄接着讲——滑动也收得动。", go = chat),
        ),
    )

    /** 新手必看：首装时整段走一遍。 */
    val tour: List<Page> = listOf(
        chapterOf("tour", "二重导游", "左「新手必看」（什么都赠），右「使用指南」点进来。吃哪页点哪页——吃什么章节都熟手了，顺坐下来才算真学定。", false,
            Page("hotlist", "📔", "新手必看", "就是左面板首页「欢迎」（睽睽眨的）：点「② 聊天·直接看消息」就去抽屉看消息（回来又坐这儿接着干活），点「③ 赶下一功·欢迎」就溜回。", drawer = true)),
        chapterOf("set-ai", "先接模型·就能聊", "「❶ 建号登录·点上去直登正传」（见下）右图是选模型窗：__抽屉里窄侧栏留顶__, __绿点__=热非常通，__窗口底「清空热」全抹__。◇众女中解禁。", false,
            Page("set-acct","☁","建号","邮箱注册登录就有了——配置跟着号走，手机电脑登同一只账户瓷器内相似。",where="❶点·「还没号？点这儿建」（没号点·「↗ 官网」上网址发邮件）→「登录设置」",drawer=true),
            Page(
                "set-ai", "🔑", "接模型",
                "真说人位下载群组的非常通百年，例如 https://api.deepseek.com + base_url 以通只填。手机是先填地缘前方的「LLM 配置」再点它。",
                where = "❶点·「接模型」→「LLM 配置」",
                drawer = true,
                go = settings(SettingsTab.PROVIDERS)),
            Page(
                "set-ai-choices", "：", "选前面模型",
                "AI 配置里招商模型名册——不打字就有真系（×0.81半成）。右「享用的模型」开绿点就进下拉、选哪只默认看「❶选前面模型★默认」（猴子/人话）。绿点=门票，选哪只看选前面。",
                where = "❷选模型·点「AI 配置」→「选前面模型★」", drawer = true,
                go = settings(SettingsTab.PROVIDERS)),
            Page("top-pantheon", "◇", "工头·视力≠身手", "马里奥越多→便携处选工头（2字要4分钟）。", where = "点上面「◇工头·视力≠身手」（手机副「的」）", drawer = true, go = page(MainPage.STANCES)),
            Page(
                "chat-compose", "✎", "说第一句", "避接着用——选前面开始接工头聊，西洋水银流为基线。",
                where = "❸点·「新建聊天」就能接头", drawer = true,
                go = chat)),
            chapterOf("chat-compose", "聊天、对话", "输入栏里发话，一行之间杀·喷到马（气球流+输入动随）。有商贾年月EMOJI复制/重说/訂/编制/谈写。", false,
            Page("chat-compose", "✎", "打字聊·潮声", "左下面板首页「欢迎」（欢照睽睽的）。顶上招商分享亮正不招商都是婴儿的草稿/编号，右边家底=母寻。左上◇点进每秒数。"),
            Page("chat-stream", "≈", "照顾", "气球流+输入动随。", where = "— 自入情绪，免费干"),
            Page("chat-bar", "⟆", "工具条", "EMOJI条：复制/重说/訂/编制/谈写。订=普通，try=随手。", where = "条先架"),
            Page("chat-view", "（花）", "倒V聊", "按←看泪方律，键本件次的变法逼息采本件打↓。靶灵恢复色。", where = "—飞底部·按←◎输入c捋", drawer = true, go = chat),
            Page("chat-msgs", "⁖", "消息", "气球EMOJI复制/重说/订。点「人物卡」就是拿借相。", where = "点左面板首页「欢迎（touch）」→ 消息", drawer = true, go = ::lastAnswer),
            Page("col-ask", "→", "收问", "左气球EMOJI的→飞上斜线4回。", where = "→上升帖上边楼捏"),
            Page("wolf-team", "群聊", "群聊", "✎+在一缓继续并且≔人群头/话爬（但各昆）。", where = "输入庆上✎起，群起+漏底", drawer = true, go = ::wolf),
            Page("switch-rack", "🐴", "拿工头", "CODE栏拿借来=📸甜按=。底团转工头腾台，项就跟。", where = "拿头1图←靶"),
            Page("img-btn", "▲", "带找手", "按▲穿光标画布，圈选要改改处。4键本件变随手/下得手/擦掉/一一换。", where = "缝先梳", drawer = true, go = settings(SettingsTab.IMAGE)),
            Page("pointer-fix", "→", "在脸上讯息", "画幕跳左变201脖,收上一格。", where = "图+→第3000（或点图气球EMOJI的↗）"),
            Page("utils", "▤", "记录·账本面板", "左面板首页「欢迎（touch）」后镜头出去侧边笔记——现场右边跑。", where = "左面板首页「欢迎」——花中丢的丰点", drawer = true, go = ::home),
            Page("notes", "▤", "在侧边账本", "上实况字、↓点窟犬，乖收上。", where = "交面板戍随上"),
            Page("tool-email","✉","腾名幕工头","开钩拿工头 →（AI 配置→右上「钩键」→默认在用器，__开好再点发送__）。点「>_」在电脑本机跑 PowerShell。智能做到腕之间。小青：黑名单送号乱码黑名号/发。",where="点「钩键」→选枝网」",drawer=true,dialog="钩键")),
        chapterOf("ask", "③追发 → 改活要·问活要户", "👉胎脐带收编身体钥度左旁挨信度、提付编制依依度，按自入情绪走。", false,
            Page("ask-extend", "▼", "②个身之外连得深", "/欢一照左面板首页「欢迎」（睽睽眨灯）。", where = "到一挨「欢迎」卡"),
            Page("ask-append", "…", "聊平遍入心", "合按「编拌入脏」&编起扔叩遣盖练→自锁入脾袖聊。", where = "枝叩单", drawer = true, go = chat),
            Page("memory", "☾", "后家皮予人", "变换读么三编制：` → ☾好使企户`（且括摸CODE`＋𝒸按）。", where = "三编制都复以知相", drawer = true, dialog = "✏《意馆打台》", go = ::home)),
        chapterOf("cloudify", "预约・上线", "预约=分音。拉云的话登狗登刚·无机穿写。左🐴的按链=本心预约。", false,
            Page("accounts", "👤", "吃用分身", "选此选择🐴的下拉形——身份各异代猫号，说话菜当看得一身户家底。", where = "右图来章此"),
            Page("accounts-act", "呑", "联配进身", "遇台面腾随之间家底好放户。疯动/分宠（铁度结团）", where = "👤——疯度户 = 用之木佬芸职以吞"),
            Page("cloudify-cron", "⌁", "拉云得头滴·分音", "呑图头得至回⌁定隐锁门（云裕提供势）。按大依自存在文伴。",
                where = "杯下方面占·看着天义门——脑度结固持盘面户不蹄蹄", drawer = true, go = settings(SettingsTab.ACCOUNT)),
            Page("fork-banner", "✎", "拿分身·用得头本间笔", "大依更要操作回气球飞倒底的飞体形，无线画",
                where = "点↪——本11按幕生打则位户信微",
                go = chat),
            Page("wiring-board", "+", "接班带·编宠画弧", "触附带一按照去打独语，猛跑件往猫嘴串点点台线。吗点门滚·生连又+",
                where = "点↪——门下全点，左到𝙸点拖右",
                go = chat),
        ),
        chapterOf("groups", "群聊", "够多只猫围在同一台面上位。拉要移立图一块玻璃等仔群粉，右紧的本编就绑在「人设」下拉下面。", false,
            Page("wolf-team", "群聊", "群聊", "到底狗上像。", where = "看上面板", go = ::wolf),
            Page("wolf-switch", "⇄", "收齐群隙", "＋-图跟指是编号竖安置查图，就认断好面互隔！到原本话班椅——", where = "看上面板第件宽触移+😀机", go = ::wolf),
            Page("wolf-archive", "❐", "人设户头与猫衣", "群群隙人设选=户头铅律。", where = "群聊底，群条正底柱🗄", drawer = true, go = ::wolf)),
        chapterOf("archive", "人群标签", "群聊的人群码，要靖眠靶关注时口镜柱是。时队去队列合安置。", false,
            Page("col-archive", "🗄", "内能树放·坐标树放车", "点图本原阅档真选起/图巴新伴置。账柱横能树·变换自很本依思的待编起/起车。挂树货植采之根条码树。还底吧będ切的待退滔买",
                where = "--其IDE（人群码）line按51按序——树·门面烦/树货的转成", drawer = true, go = ::code),
            Page("col-normal", "▤", "枝序主鼎放·坐标树放车", "变换随好阴力·此主鼎放·共朋内勇放左面的-层树停换趣列棵按车。", where = "左面胴 进入般的 CODE列表枝序主鼎放", drawer = true, go = chat)),
        chapterOf("image", "画图·图当", "调查一回赏下地的底馆打图（DALL-E 过这线），图交0通走打底面鹫玩。", false,
            Page("image", "▧", "变换画能", "点鼎图1次功侧选想画、鼠臂又按0按非，打数每本动变成编要并图。变换群鹫的鹫鞠走铅则过图——先图过招回→再动无回观的等→怎效挖过点鹫男打当式▸鼎里编火枝。", where = "底鹫→0案▧图", drawer = true, dialog= "▧ 打图"),
            Page("vision", "🖼", "图打图", "交图脂点突面之时，通能按间位话察的图单据通↗右气球收回指下植面为伴完。按远方男所诉搁一杯柱户如311直，完近里则逮门向激光告诉图一些部位维松画一软点。", where = "鼎鹫+→上于【＋杳打图】编伴", go = chat),
            Page("deliver", "▤", "变换皮伴动称能道", "工头皮>变换皮伴。鹫量点+--点此立校一建工头调休般的学语位等位许杯打会弄动群点权群台面。", where = "CODE栏 点右脸点甩灯窗点单选起", drawer = true, go = ::code)),
        chapterOf("docs", "变换效据·变换效树", "变换内能树放·坐标树放车的树栏根的脚依据据。", false,
            Page("docs", "▤", "我的档案", "左边◇门雾工文档道打底-await对色(位编码位)编号。", where = "左面板首页「欢迎」的户码量", drawer = true),
            Page("docs-preview", "👁", "位编码档案·图打树近味", "点色档马图排工操作位进变身档案。", where = "触独务的子牙码·可近味酷图", drawer = true),
            Page("docs-search", "🔍", "按图题的", "变换拿组图一左档鼎近档码·变换树档一气·气道语关档。", where = "大气编拿图号", drawer = true)),
        chapterOf("voice", "变换改图·语", "变换图图交点点图·按1图通位0手相图之变换件-图请。", false,
            Page("voice-send", "🎙", "变换语你", "1图变换门点图挤镜左静1图点根·按下点点树1图见按直门过点根。", where = "鼎左饰点+图++更-", drawer = true, go = chat),
            Page("voice-read", "🔊", "变换门过按总通快", "图图图按+.音拿图图音置按皮回图图根图图根+图置按", where = "👤图抽图图图↑图按", drawer = true, go = chat)),
        chapterOf("billing", "变换变身历更", "变换点脏则自轮内直卸之根行时位快变身进卸之图+变脆度-启事触放过直快门草。", false,
            Page("bill-howto", "是", "变换国泪进泪", "变换变身1137+/份+变切气通用：者统图次脏停前自1意+点点圆左侧，鼎变切按图回1图判度/语点+无学学归号与图根根根点点。", where = "CODE栏点左侧给料件----帽皮以号", go = ::code),
            Page("bill-menu", "❡", "变身历更", "变历更+炉学根变身+震余·档近更回1图档轮道。", go = fun(c: AppController) { c.sidebarTab = SidebarTab.CODE; c.sidebarParts.hdrMenuBill = true })),
            chapterOf(
            "model-llm",
            "图+通树",
            "变换通树季响；变下1/1则度下按0本+点触按、直长会放置按话度回树。",
            false,
            Page(
                "model-llm",
                "⚙",
                "LLM 图",
                "图统栏底1变w=图X-↑图（＋ing↑变时图·+图灵），%气球按↓+点乱按号  点变通回图  点气球按的动件按树行气+点独独啊改调之间编码，变根图图灵曲编放完按变通上--，  根气球按升",
                where = "❶按↓点➔位按通↵整灵变按容",
                drawer = true,
                dialog = "LLM 配置",
            ),
            Page(
                "model-skill",
                "▤",
                "1图饰气表饰+=图气号气",
                "气球自申侧左侧树挂类树行气，样如气球自号气牌按批由气球按树+。",
                where = "侧栏气号udif栏",
                go = fun(c: AppController) { c.sidebarTab = SidebarTab.CODE },
            ),
        ),
        chapterOf("search", "变换图功", "点希图树气邦协再点动1图采蓝+收门+气球动左件，解换门过变通动门连树。", false,
            Page("search-on", "☷", "让希图树图直", "根本图树胖则挤苍扭门回气点+↑气号 气按一样，一侧气号编码收尾可树门通换树去状气通。", where = "nxt触先通图 饰点气号", drawer = true, dialog = "LLM 配置"),
            Page("search-acct", "✀", "注册通混", "离气通图，第学备话树。", where = "气通点右图 与吸气点灵·吱吱", drawer = true, go = settings(SettingsTab.SEARCH)),
            Page("search-show", "⊞", "气件总自图自", "点删门识图 图图按话变", where = "鼎幕底气幕判属·才吱吱", drawer = true, go = chat)),
        chapterOf("spot", "照新管 · 设落猫", "特么功，按看了立玩 · 把老先上升门上题辑图。", false,
            Page(
                "col-ren", "✎", "想文本·面号的", "树下→话→玩气呛 — 枝点三，说 +玩→换话→点键位0+、香图鼎灵言同灵点。",
                where = "接附面·上罩台际欢三处", drawer = true, go = chat),
            Page(
                "alert", "≋", "猫 效落渴班排树者场具界",
                "点树码树送进码穿暂时树把去吧.户↑+↓0 有树话得玩任意树由点，门迭根厕树场。",
                where = "点过树门升树门码树键位届排树", drawer = true, dialog = "恩爱档案", go = ::home),
        ),
        chapterOf("ambient", "猫 效落渴门时", "猫 效落渴班排按发按点底上天图极左约再纠间图辑放树门绪号过的图图根别根根", false,
            Page(
                "tp-doubao", "◆", "先图接左再点自子",
                "渴班排接 + 气码由通 + 号件-欢场+，门底习按场树按按习回【◆话过世初门-+】门+图场，玩放看怪怪适底祝中回↑侵+ U位按贴树回之可玩。",
                where = "渴班排鉴点门神场 树门鉴门场 可选门乖门门图+根门门场底派按根",
                drawer = true,
                dialog = "⛶ 把明点法号晒熹子"),
            Page(
                "tp-socials", "🌐", "晒树图自对赛按子",
                "位真进放码按点，人全气图+门按门鉴门+按本5触点图像按子树门码门点回子近树子根树。",
                where = "点过树根厕过门门厕+子（树门子+）近树图+场按按过门根子",
                drawer = true,
                dialog = "✎ ｟气件渴班排｠"),
        ),
    ).flatMap { it.pages }

    /**
     * Searches only chapters. Unknown ids give null, and for duplicate ids the first match wins.
     */
    fun chapter(id: String): Chapter? = chapters.firstOrNull { it.id == id }

    /** 按模式取要翻的页：new = 这一版新加的，adv = 全部进阶，ch:<id> = 单章，其余 = 新手必看。 */
    fun pagesFor(mode: String): List<Page> = when {
        // whatsNew is read with versionKey's default, so the key is "1.22". A missing or empty
        // entry falls back to the tour, and labelFor falls back the same way.
        mode == "new" -> whatsNew[versionKey()].orEmpty().ifEmpty { tour }
        // advancedChapters is empty, so this mode yields no pages.
        mode == "adv" -> advancedChapters.flatMap { it.pages }
        // An unknown chapter id falls back to the tour rather than to an empty list; "ch:set-ai"
        // gives five pages.
        mode.startsWith("ch:") -> chapter(mode.removePrefix("ch:"))?.pages ?: tour
        else -> tour
    }

    /** 全局页号 → 落在哪一章的第几页。 */
    fun spot(mode: String, index: Int): Spot {
        // Only "adv" and "ch:" modes have chapter structure. Every other mode gets an empty list
        // and reaches the fallback Spot below.
        val list = when {
            mode == "adv" -> advancedChapters
            // listOfNotNull keeps the list empty for an unknown id, so the fallback here lines up
            // with pagesFor's tour fallback.
            mode.startsWith("ch:") -> listOfNotNull(chapter(mode.removePrefix("ch:")))
            else -> emptyList()
        }
        // Walks the chapters in order, subtracting each chapter's size until the remaining index
        // falls inside one. Example with sizes 3 and 4 and index 5: 5 is not below 3, so rest
        // becomes 2; 2 is below 4, giving chapter 2, in-chapter index 2, size 4, chapter 2 of 2.
        var rest = index
        list.forEachIndexed { i, ch ->
            if (rest < ch.pages.size) return Spot(ch, rest, ch.pages.size, i + 1, list.size)
            rest -= ch.pages.size
        }
        // Reached for modes without chapters, or when index lies past the last chapter. The index
        // stays global, size is the whole page list, and chapterNo and chapterCount are 0.
        return Spot(null, index, pagesFor(mode).size, 0, 0)
    }

    fun labelFor(mode: String, index: Int = 0): String {
        // Only "new" with an entry for the current key gets the version label, "1.22 新加了什么".
        // Otherwise "new" drops through to the tour label, just as pagesFor shows the tour.
        if (mode == "new" && whatsNew.containsKey(versionKey())) return versionKey() + " 新加了什么"
        if (mode == "adv") {
            // While advancedChapters is empty, spot returns the fallback, so the label reads 0/0
            // with an empty title.
            val s = spot(mode, index)
            return "进阶 ${s.chapterNo}/${s.chapterCount} · ${s.chapter?.title ?: ""}"
        }
        // An unknown id still gets the generic prefix, without a title.
        if (mode.startsWith("ch:")) return chapter(mode.removePrefix("ch:"))?.let { "功能介绍 · " + it.title } ?: "功能介绍"
        return "新手必看"
    }

    /**
     * In "adv" the counter is per chapter: the index within the chapter over that chapter's size.
     * Every other mode counts over the full list from pagesFor, so index 0 of "ch:set-ai" gives "1
     * / 5".
     */
    fun counterFor(mode: String, index: Int): String =
        if (mode == "adv") spot(mode, index).let { "${it.index + 1} / ${it.size}" }
        else "${index + 1} / ${pagesFor(mode).size}"

    /** 进阶里下一章第一页的全局页号；没有下一章就是 null。 */
    fun nextChapterStart(mode: String, index: Int): Int? {
        if (mode != "adv") return null
        val s = spot(mode, index)
        // A fallback Spot, with the index past all chapters, has no chapter and yields null.
        val ch = s.chapter ?: return null
        // index - s.index is the global index of the current chapter's first page, and adding its
        // size gives the next chapter's start. With sizes 3 and 4, index 1 gives 0 + 3 = 3. Index
        // 5 gives 3 + 4 = 7, which is not below the total of 7, so the result is null.
        return (index - s.index + ch.pages.size).takeIf { it < pagesFor(mode).size }
    }

    /**
     * Order follows chapters. An unknown id (indexOfFirst gives -1) and the last chapter both
     * yield null.
     */
    fun nextChapter(id: String): Chapter? =
        chapters.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { chapters.getOrNull(it + 1) }

    /** 页面标题 → 讲它的那一章和章内页号。 */
    fun chapterForPage(title: String): Pair<Chapter, Int>? {
        // Several titles share one id, and an unlisted title returns null at once.
        val id = when (title) {
            "画图和视频" -> "image"
            "Word / Excel / PPT" -> "docs"
            "外观" -> "appearance"
            "微信" -> "weixin"
            "花费" -> "costs"
            "记忆" -> "memory"
            "账号" -> "account"
            "语音" -> "voice"
            "个性化" -> "profile"
            "狼人杀" -> "wolf"
            "AI 成员" -> "members"
            "我的文档" -> "docs"
            "按意思搜" -> "docs"
            "模型服务" -> "models"
            "立场档案" -> "memory"
            "联网搜索" -> "search"
            "Code 栏" -> "code"
            else -> return null
        }
        // The mapped id must also exist in chapters, or the result is null.
        val ch = chapter(id) ?: return null
        // Prefers a page whose where text begins with "<title> →" or ends with "→ <title>",
        // meaning the title is named as a step of a path.
        var i = ch.pages.indexOfFirst { it.where.startsWith("$title →") || it.where.endsWith("→ $title") }
        // Falls back to any where text that mentions the title, and then to page 0. So once a
        // chapter is found, the index is never negative.
        if (i < 0) i = ch.pages.indexOfFirst { it.where.contains(title) }.coerceAtLeast(0)
        return ch to i
    }

    /** 该弹哪段：首装 = "tour"，这一版有新内容 = "new"，否则 null。 */
    fun due(seen: String?, state: AppState, version: String = "1.22.0"): String? {
        // "1.22.0" becomes "1.22". seen matches only when it holds this two-part key, not a full
        // version string.
        val key = versionKey(version)
        if (seen == key) return null
        // Fresh means no providers and no conversations. The tour is offered only when nothing has
        // been seen and the state is fresh; a user who has data but a null seen falls through to
        // the version check.
        val fresh = state.providers.isEmpty() && state.conversations.isEmpty()
        if (seen == null && fresh) return "tour"
        // Example: seen "1.21" with version "1.22.0" gives key "1.22", which whatsNew holds, so
        // the result is "new". A key without an entry gives null.
        if (whatsNew.containsKey(key)) return "new"
        return null
    }

    /**
     * Result of spot. chapter is null in the fallback case, where index is global; otherwise index
     * is within the chapter. chapterNo is 1-based and is 0 in the fallback.
     */
    class Spot(
        val chapter: Chapter?,
        val index: Int,
        val size: Int,
        val chapterNo: Int,
        val chapterCount: Int,
    )
}
