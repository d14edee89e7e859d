package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SpeechPick
import com.ixratix.jixunying.model.WeixinBot
import com.ixratix.jixunying.model.appJson
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** 一个绑定好的微信机器人账号（电脑扫码绑定后分享过来的，shared 为真）。 */
@Serializable
data class WeixinAccount(
    val botId: String,
    val botToken: String,
    val userId: String = "",
    val name: String = "",
    val boundAt: Long = 0L,
    val shared: Boolean = false,
)

/**
 * 微信桥：每个账号一个 [Bot] 长轮询收消息（StartMonitorLoop），把消息交给这台设备的 AI 成员回答，再发回微信。
 * 接口地址是设置（services 里的 weixin；语音文件的 CDN 是 weixinCdn）。Engine 持有一个：`val weixin = WeixinBridge(this)`。
 * [hostOnline]：配对了电脑时由持有 Hub 的一方填上；电脑在线时共享账号由电脑回复，手机待命。
 * [deviceName]、[mainBackup]（电脑上给这个账号设的备用设备）也由 Hub 填上：电脑离线时只由备用设备接着答。
 */
class WeixinBridge(val engine: Engine) {
    @Volatile var hostOnline: () -> Boolean = { false }
    @Volatile var deviceName = ""
    @Volatile var mainBackup: (botId: String) -> String? = { null }
    private val dir = File(engine.root, "weixin")
    private val accountsFile = File(dir, "accounts.json")
    private val bots = java.util.concurrent.ConcurrentHashMap<String, Bot>()

    init {
        // 启动时接上存着的账号；这一秒里刚导入、已经在收的不重开，免得正在答的那条被掐掉
        engine.scope.launch { delay(1_000); loadAccounts().filterNot { bots.containsKey(it.botId) }.forEach(::startBot) }
    }

    /** 一个账号的收发：状态、游标、逐条回答。 */
    internal inner class Bot(val account: WeixinAccount) {
        private val token = Any()
        @Volatile var cursor: WeixinCursor = runCatching { appJson.decodeFromString(WeixinCursor.serializer(), cursorFile().readText()) }.getOrDefault(WeixinCursor())
            private set
        @Volatile var monitorStartedAt = 0L
        internal var job: Job? = null
        val status: String get() = botState()?.status.orEmpty()
        val answering: Boolean get() = botState()?.answering == true

        fun ref(): Any = token
        fun phoneCanTakeOver(): Boolean = !account.shared || !hostOnline() && backup().let { it.isBlank() || it.equals(deviceName, ignoreCase = true) }
        /** 主设备离线时接着答的设备名：这台上设的，没设就看电脑上设的；空着就是谁都能接。 */
        fun backup(): String = botState()?.backup.orEmpty().ifBlank { mainBackup(account.botId).orEmpty() }.trim()

        private fun cursorFile() = File(dir, "cursor-${account.botId}.json")
        private fun botState() = engine.state.weixin.bots.firstOrNull { it.botId == account.botId }

        @Synchronized
        fun editCursor(f: (WeixinCursor) -> WeixinCursor) {
            cursor = f(cursor)
            dir.mkdirs(); cursorFile().writeText(appJson.encodeToString(WeixinCursor.serializer(), cursor))
        }

        fun show(message: String, answering: Boolean) = editBot { it.copy(status = message, answering = answering) }

        fun editBot(f: (WeixinBot) -> WeixinBot) = engine.updateState { s ->
            val old = s.weixin.bots.firstOrNull { it.botId == account.botId }
                ?: WeixinBot(account.botId, account.userId, boundAt = account.boundAt, shared = account.shared, name = account.name)
            val bots = s.weixin.bots.filter { it.botId != account.botId } + f(old)
            val first = bots.first()
            s.copy(weixin = s.weixin.copy(bound = true, bots = bots, botId = first.botId, status = first.status, answering = first.answering,
                shared = first.shared, boundAt = first.boundAt, lastMessageAt = bots.maxOf { it.lastMessageAt }))
        }

        /** 收到的一条消息：只答用户发来的、监听开始以后的、没答过的。 */
        suspend fun handle(msg: JsonObject) {
            if (int(msg, "message_type") == 2) return
            val at = (msg["create_time_ms"] as? JsonPrimitive)?.longOrNull ?: System.currentTimeMillis()
            if (at <= maxOf(cursor.answerAfter, cursor.answeredUntil)) return
            val from = str(msg, "from_user_id") ?: return
            str(msg, "context_token")?.let { t -> editCursor { it.copy(contextTokens = it.contextTokens + (from to t)) } }
            val text = textOf(msg)
            // 图片和文件：开着「读发来的文件」才下载来看
            val files = if (botState()?.readFiles != false) filesOf(msg) else emptyList()
            editCursor { it.copy(answeredUntil = maxOf(it.answeredUntil, at)) }
            if (text.isBlank() && files.isEmpty()) return
            editBot { it.copy(lastMessageAt = at, lastText = text.ifBlank { files.joinToString("、") { f -> f.name } }.take(60)) }
            val (reply, images) = when (text) {
                "/帮助" -> HELP to emptyList()
                "/新对话" -> newTopic(from) to emptyList()
                else -> runCatching { answer(from, text, files) }.getOrElse { "出错了：${engine.friendlyError(it).take(200)}" to emptyList() }
            }
            if (reply.isNotBlank()) send(from, textItem(reply))
            for (a in images) runCatching { sendImage(from, engine.storage.fileBytes(a.id)) }
                .onFailure { send(from, textItem("图画好了，但没发过来：${engine.friendlyError(it).take(100)}")) }
        }

        /** 文字、语音（微信自带的转写，没有就下载 silk 自己听写）。图片和文件由 [filesOf] 收。 */
        private suspend fun textOf(msg: JsonObject): String = arr(msg, "item_list").orEmpty().mapNotNull { it as? JsonObject }.mapNotNull { item ->
            when (int(item, "type")) {
                1 -> (item["text_item"] as? JsonObject)?.let { str(it, "text") }
                3 -> (item["voice_item"] as? JsonObject)?.let { v -> str(v, "text")?.takeIf { it.isNotBlank() } ?: runCatching { hear(v) }.getOrNull() }
                else -> null
            }
        }.joinToString("\n").trim()

        /** 图片（2）和文件（4）：从 CDN 下载解开，收成附件（文档抽出文字，和聊天里加的附件一样）。 */
        private suspend fun filesOf(msg: JsonObject): List<Attachment> = arr(msg, "item_list").orEmpty().mapNotNull { it as? JsonObject }.mapNotNull { item ->
            val (media, name) = when (int(item, "type")) {
                2 -> (item["image_item"] as? JsonObject) to "图片-${engine.now()}.jpg"
                4 -> (item["file_item"] as? JsonObject)?.let { it to (str(it, "file_name") ?: "文件") } ?: (null to "")
                else -> null to ""
            }
            val bytes = (media?.get("media") as? JsonObject)?.let { runCatching { download(it) }.getOrNull() } ?: return@mapNotNull null
            engine.upload(bytes, name, if (name.endsWith(".jpg")) "image/jpeg" else "")
        }

        private suspend fun hear(voice: JsonObject): String? {
            val media = voice["media"] as? JsonObject ?: return null
            val raw = download(media) ?: return null
            val wav = if (WeixinVoice.isSilk(raw)) WeixinVoice.silkToWav(raw) ?: return null else raw
            val choice = SpeechPick.forAsr(engine.state) ?: return null
            val p = engine.state.provider(choice.providerId) ?: return null
            return engine.speech.transcribe(p, choice.modelId, wav)
        }

        private fun channelOf(from: String) = "weixin:${account.botId}:$from"

        /**
         * 交给这个微信用户的对话（按通道找，没有就建；没成员的补上），等这一轮答完，拼出回复和画好的图。
         * 没选成员就用第一位；「画一张……」直接去画。
         */
        private suspend fun answer(from: String, text: String, files: List<Attachment>): Pair<String, List<Attachment>> {
            val channel = channelOf(from)
            val ws = engine.state.settings.weixin
            val members = ws.memberIds.ifEmpty { listOfNotNull(engine.state.members.firstOrNull()?.id) }
            val conv = engine.state.conversations.firstOrNull { it.channel == channel }
                ?.let { c -> if (c.memberIds.isEmpty()) c.copy(memberIds = members).also { engine.handle(Command.UpdateConversation(it)) } else c }
                ?: Conversation(engine.newId(), title = "微信 · ${account.name.ifBlank { "助理" }}", memberIds = members,
                    webSearch = ws.webSearch, channel = channel).also { engine.handle(Command.UpdateConversation(it)) }
            val userMsg = Message(engine.newId(), conv.id, Role.USER, "user", text, engine.now(), attachments = files)
            engine.addMessage(userMsg)
            val draw = text.trimStart().startsWith("画一张")
            var turn: List<Message>? = null
            val job = engine.launchFor(conv.id) {
                if (draw) engine.drawDirect(conv.id, userMsg) else turn = channelTurn(listOf(userMsg), engine, conv.id, userMsg)
                engine.afterTurn(conv.id); engine.kickEmbedding()
            }
            withTimeoutOrNull(10 * 60_000L) { job.join() } ?: return "想得太久了，稍后再问一次吧" to emptyList()
            val later = engine.snapshot(conv.id).dropWhile { it.id != userMsg.id }.drop(1).filter { it.role == Role.AI }
            val done = turn ?: later
            val many = done.size > 1
            return done.joinToString("\n\n") { m ->
                val body = m.content.ifBlank { m.error }
                if (many) "【${engine.state.member(m.senderId)?.name ?: "助理"}】$body" else body
            }.trim() to later.flatMap { m -> m.attachments.filter { it.kind == AttachmentKind.GENERATED_IMAGE } }
        }

        /** 「/新对话」：这个联系人原来的微信对话留着（不再挂在通道上），下一句起开一个新的。 */
        private suspend fun newTopic(from: String): String {
            val channel = channelOf(from)
            engine.state.conversations.filter { it.channel == channel }.forEach { engine.handle(Command.UpdateConversation(it.copy(channel = ""))) }
            return "好，换个新话题：前面聊的先放下，接下来从头说。"
        }

        private fun textItem(text: String) = buildJsonObject { put("type", 1); putJsonObject("text_item") { put("text", text) } }

        /** 发一张图：要一个上传参数，AES-128-ECB 加密后传到 CDN，再把 CDN 给的下载参数当图片消息发出去。 */
        private suspend fun sendImage(to: String, bytes: ByteArray) {
            val key = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            val hexKey = key.joinToString("") { "%02x".format(it) }
            val sealed = Cipher.getInstance("AES/ECB/PKCS5Padding").run { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")); doFinal(bytes) }
            val fileKey = UUID.randomUUID().toString().replace("-", "")
            val md5 = java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            val up = post(baseOf(account), "ilink/bot/getuploadurl", buildJsonObject {
                put("filekey", fileKey); put("media_type", 1); put("to_user_id", to); put("rawsize", bytes.size); put("rawfilemd5", md5)
                put("filesize", sealed.size); put("no_need_thumb", true); put("aeskey", hexKey); put("base_info", baseInfo())
            }, account.botToken, 15_000L)
            val param = str(up, "upload_param") ?: throw ApiException(200, "微信没给上传参数")
            val cdn = engine.state.settings.service("weixinCdn").trimEnd('/')
            val resp = Http.client(null).post("$cdn/upload?encrypted_query_param=${URLEncoder.encode(param, "UTF-8")}&filekey=$fileKey") {
                contentType(ContentType.Application.OctetStream); setBody(sealed)
            }
            val got = resp.headers["x-encrypted-param"] ?: throw ApiException(resp.status.value, "图片没传上去：${resp.bodyAsText().take(100)}")
            send(to, buildJsonObject {
                put("type", 2)
                putJsonObject("image_item") {
                    putJsonObject("media") { put("encrypt_query_param", got); put("aes_key", Base64.getEncoder().encodeToString(hexKey.toByteArray())); put("encrypt_type", 1) }
                    put("mid_size", sealed.size)
                }
            })
        }

        private suspend fun send(to: String, item: JsonObject) {
            val body = buildJsonObject {
                putJsonObject("msg") {
                    put("from_user_id", ""); put("to_user_id", to); put("client_id", UUID.randomUUID().toString())
                    put("message_type", 2); put("message_state", 2)
                    cursor.contextTokens[to]?.let { put("context_token", it) }
                    putJsonArray("item_list") { add(item) }
                }
                put("base_info", baseInfo())
            }
            post(baseOf(account), "ilink/bot/sendmessage", body, account.botToken, 15_000L)
        }

        /** 从 CDN 下载加密的媒体，按 aes_key（AES-128-ECB）解开。 */
        private suspend fun download(media: JsonObject): ByteArray? {
            val param = str(media, "encrypt_query_param") ?: return null
            val cdn = engine.state.settings.service("weixinCdn").trimEnd('/')
            val resp = Http.client(null).get("$cdn/download?encrypted_query_param=${URLEncoder.encode(param, "UTF-8")}")
            if (resp.status.value !in 200..299) return null
            val data = resp.bodyAsBytes()
            val keyRaw = str(media, "aes_key")?.let { Base64.getDecoder().decode(it) } ?: return data
            // 有的 key 是 16 字节原样，有的是 32 个十六进制字符
            val key = if (keyRaw.size == 32) String(keyRaw).chunked(2).map { it.toInt(16).toByte() }.toByteArray() else keyRaw
            return Cipher.getInstance("AES/ECB/PKCS5Padding").run { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES")); doFinal(data) }
        }
    }

    private fun startBot(a: WeixinAccount) {
        bots.remove(a.botId)?.job?.cancel()
        val bot = Bot(a)
        bots[a.botId] = bot
        // 自己绑定的账号：只答这次开始监听以后的消息
        bot.editCursor { if (it.answerAfter == 0L) it.copy(answerAfter = engine.now()) else it }
        bot.show("正在连接微信…", answering = false)
        bot.job = engine.scope.launch { StartMonitorLoop(bot, this@WeixinBridge).run(this) }
    }

    /** 这个收消息的循环该不该先等着：被新绑定替换了，或者电脑在线由电脑回复。 */
    fun standby(ref: Any): String? {
        val bot = bots.values.firstOrNull { it.ref() === ref } ?: return "这个账号已经换成新的绑定了"
        if (!bot.phoneCanTakeOver()) return if (hostOnline()) "电脑在线，由电脑回复；电脑离线时手机接着答" else "电脑离线，由备用设备「${bot.backup()}」接着答"
        return null
    }

    /** 微信接口地址：设置里的 weixin。 */
    fun baseOf(account: WeixinAccount): String = engine.state.settings.service("weixin").trimEnd('/')

    fun baseInfo(): JsonObject = buildJsonObject { put("channel_version", "1.0.0") }

    suspend fun post(base: String, path: String, body: JsonObject, token: String, timeoutMs: Long): JsonObject {
        val resp = Http.client(null).post("$base/$path") {
            timeout { requestTimeoutMillis = timeoutMs }
            contentType(ContentType.Application.Json)
            header("AuthorizationType", "ilink_bot_token")
            header("Authorization", "Bearer $token")
            setBody(body.toString())
        }
        val text = resp.bodyAsText()
        if (resp.status.value !in 200..299) throw ApiException(resp.status.value, text)
        return Json.parse(text) as? JsonObject ?: throw ApiException(resp.status.value, "微信返回的不是 JSON：${text.take(200)}")
    }

    fun int(o: JsonObject, key: String): Int? = (o[key] as? JsonPrimitive)?.intOrNull
    fun arr(o: JsonObject, key: String): JsonArray? = o[key] as? JsonArray

    // ── 指令 ──
    suspend fun handle(c: Command): CommandResult = when (c) {
        Command.WeixinShare -> loadAccounts().firstOrNull()?.let { CommandResult(true, data = appJson.encodeToString(WeixinShareBundle.serializer(), share(it))) }
            ?: CommandResult(false, "这台设备还没绑定微信")
        Command.WeixinShareAll -> loadAccounts().takeIf { it.isNotEmpty() }?.let { list ->
            CommandResult(true, data = appJson.encodeToString(ListSerializer(WeixinShareBundle.serializer()), list.map(::share)))
        } ?: CommandResult(false, "这台设备还没绑定微信")
        is Command.WeixinImport -> import(c.data)
        is Command.WeixinSetBackup -> editBot(c.botId) { it.copy(backup = c.backup) }
        is Command.WeixinSetReadFiles -> editBot(c.botId) { it.copy(readFiles = c.readFiles) }
        else -> CommandResult(false, "微信管不了这件事")
    }

    /** 分享一个账号：手机只答分享以后收到的消息。 */
    private fun share(a: WeixinAccount): WeixinShareBundle {
        val now = engine.now()
        bots[a.botId]?.editCursor { it.copy(sharedAt = now) }
        return WeixinShareBundle(a, now)
    }

    private fun import(data: String): CommandResult {
        val got = runCatching { appJson.decodeFromString(ListSerializer(WeixinShareBundle.serializer()), data) }
            .recoverCatching { listOf(appJson.decodeFromString(WeixinShareBundle.serializer(), data)) }
            .getOrElse { return CommandResult(false, "分享来的微信账号认不出来") }
        val accounts = loadAccounts().filter { a -> got.none { it.account.botId == a.botId } } + got.map { it.account.copy(shared = true) }
        dir.mkdirs()
        accountsFile.writeText(appJson.encodeToString(ListSerializer(WeixinAccount.serializer()), accounts))
        for (b in got) {
            val a = b.account.copy(shared = true)
            val cur = runCatching { appJson.decodeFromString(WeixinCursor.serializer(), File(dir, "cursor-${a.botId}.json").readText()) }.getOrDefault(WeixinCursor())
            dir.mkdirs()
            File(dir, "cursor-${a.botId}.json").writeText(appJson.encodeToString(WeixinCursor.serializer(), cur.copy(answerAfter = b.answerAfter)))
            startBot(a)
        }
        return CommandResult(true, "导入了 ${got.size} 个微信账号")
    }

    private fun editBot(botId: String, f: (WeixinBot) -> WeixinBot): CommandResult {
        val bot = bots[botId] ?: return CommandResult(false, "没有这个微信账号")
        bot.editBot(f)
        return CommandResult(true)
    }

    private fun loadAccounts(): List<WeixinAccount> =
        runCatching { appJson.decodeFromString(ListSerializer(WeixinAccount.serializer()), accountsFile.readText()) }.getOrDefault(emptyList())
}

/** 「/帮助」的回答：微信页上「在微信里怎么用」那几条。 */
private const val HELP = "在微信里怎么用\n" +
    "· 直接发文字、图片、文件（PDF、Word、Excel、PPT 等），AI 会读；语音用微信转好的文字。\n" +
    "· 说「画一张……」，画好的图会发回微信。\n" +
    "· 发「/新对话」开始一个新话题，发「/帮助」看说明。"

/** 系统开着代理时，微信（国内接口）常被挡住：返回原因，没挡就是 null。 */
internal fun Engine.weixinBlockedByProxy(): String? {
    val host = System.getProperty("http.proxyHost")?.takeIf { it.isNotBlank() } ?: return null
    return "这台设备开着系统代理（$host），微信可能连不上；关掉代理，或者让电脑来回复"
}
