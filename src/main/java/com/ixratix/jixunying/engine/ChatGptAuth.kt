/*
 * Signs in with a ChatGPT account through the OAuth authorization-code flow with PKCE, and keeps
 * the tokens. start binds a loopback socket, builds the authorize URL, and launches a coroutine
 * that waits for the browser redirect, checks state, trades the code for tokens and completes
 * Pending.done. token returns the cached access token or refreshes it. Both paths end in tokenCall
 * and then save, which replaces the in-memory tokens and writes chatgpt.json.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ChatGptInfo
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * 用 ChatGPT 账号登录（OAuth + PKCE，回调到本机端口），令牌存在引擎目录里，用时过期就刷新。
 * 授权服务的网址和 client id 是设置（services 里的 openaiAuth、openaiClientId）。Engine 持有一个：`val chatgptAuth = ChatGptAuth(this)`。
 */
class ChatGptAuth(private val engine: Engine) {
    /** 一次进行中的登录：[url] 在浏览器里打开；[await] 等到令牌换好（失败就抛出原因）。 */
    class Pending(val url: String, internal val server: ServerSocket, internal val done: CompletableDeferred<Unit>) {
        suspend fun await() = done.await()
    }

    @Serializable
    private data class Tokens(val access: String, val refresh: String, val expires: Long, val email: String = "", val plan: String = "")

    private val file = File(engine.root, "chatgpt.json")
    /**
     * Volatile so tokens written by save on the login coroutine are seen by token() on other
     * threads; an absent or unreadable file just means signed out.
     */
    @Volatile private var tokens: Tokens? = runCatching { com.ixratix.jixunying.model.appJson.decodeFromString(Tokens.serializer(), file.readText()) }.getOrNull()

    /**
     * planOk needs a non-blank plan other than "free", so an id_token without the plan claim
     * counts as not ok.
     */
    fun info(): ChatGptInfo = tokens.let { t ->
        ChatGptInfo(signedIn = t != null, email = t?.email.orEmpty(), planOk = t != null && t.plan.isNotBlank() && t.plan != "free",
            signingIn = engine.chatgptPending != null, error = engine.state.chatgpt.error)
    }

    /** 开始登录：在本机开回调端口，后台等浏览器跳回来换令牌。调用方记下 chatgptPending，再用 ChatGptLoginCompletion 收尾。 */
    fun start(): Pending {
        val s = engine.state.settings
        val base = s.service("openaiAuth").trimEnd('/')
        val clientId = s.service("openaiClientId")
        if (base.isBlank() || clientId.isBlank()) throw IllegalStateException("还没配 ChatGPT 登录的地址或 client id（设置里的 openaiAuth、openaiClientId）")
        // Closing an unfinished earlier login's socket frees its port; that login's accept then
        // throws, so its coroutine completes its Pending exceptionally.
        engine.chatgptPending?.server?.let { runCatching { it.close() } }
        // Tries PORT first and falls back to any free port; redirect is built from the real
        // localPort, so it matches either way.
        val server = runCatching { ServerSocket(PORT, 1, InetAddress.getLoopbackAddress()) }.getOrElse { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }
        // The verifier is 48 random bytes, which is 64 base64url characters. Only its SHA-256
        // challenge goes into the URL, and the verifier itself is sent only at the code exchange.
        // state is random as well and must come back unchanged.
        val verifier = b64(ByteArray(48).also { SecureRandom().nextBytes(it) })
        val state = b64(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val redirect = "http://localhost:${server.localPort}/auth/callback"
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // challenge and state are base64url, so they go in unescaped, while clientId, redirect and
        // scope are URL-encoded.
        val url = "$base/oauth/authorize?response_type=code&client_id=${enc(clientId)}&redirect_uri=${enc(redirect)}" +
            "&scope=${enc("openid profile email offline_access")}&code_challenge=$challenge&code_challenge_method=S256&state=$state"
        val pending = Pending(url, server, CompletableDeferred())
        engine.updateState { it.copy(chatgpt = it.chatgpt.copy(signingIn = true, error = "")) }
        engine.scope.launch {
            try {
                // The socket wait blocks, so it runs on the IO dispatcher and gives up after five
                // minutes.
                val q = withContext(Dispatchers.IO) { waitCallback(server, 5 * 60_000L, "/auth/callback", "ChatGPT") }
                if (q["state"] != state) error("回调的 state 对不上，没敢用")
                val code = q["code"] ?: error(q["error_description"] ?: q["error"] ?: "ChatGPT 没给授权码")
                save(tokenCall(base, clientId) { append("grant_type", "authorization_code"); append("code", code); append("redirect_uri", redirect); append("code_verifier", verifier) }, null)
                pending.done.complete(Unit)
            } catch (e: Throwable) {
                pending.done.completeExceptionally(e)
            } finally {
                // Closed on success and failure alike, so a finished login never holds the port.
                runCatching { server.close() }
            }
        }
        return pending
    }

    /** 访问令牌；快过期或 [refresh] 时先刷新。没登录就抛 401。 */
    suspend fun token(refresh: Boolean): String {
        val t = tokens ?: throw ApiException(401, "还没用 ChatGPT 账号登录：到 设置 → 模型服务 → ChatGPT 点登录")
        // Reuses the access token while more than a minute is left: one expiring at now + 90 s is
        // reused, one at now + 30 s is refreshed.
        if (!refresh && t.expires > engine.now() + 60_000L) return t.access
        val s = engine.state.settings
        val fresh = tokenCall(s.service("openaiAuth").trimEnd('/'), s.service("openaiClientId")) {
            append("grant_type", "refresh_token"); append("refresh_token", t.refresh)
        }
        // Passing the old tokens lets save keep the refresh token, email and plan when the refresh
        // reply leaves them out.
        return save(fresh, t).access
    }

    private suspend fun tokenCall(base: String, clientId: String, form: io.ktor.http.ParametersBuilder.() -> Unit): JsonObject {
        val resp = Http.client(engine.state.settings.proxy).submitForm("$base/oauth/token", parameters { append("client_id", clientId); form() })
        val text = resp.bodyAsText()
        if (resp.status.value !in 200..299) throw ApiException(resp.status.value, text)
        return Json.parse(text) as? JsonObject ?: throw ApiException(resp.status.value, "令牌接口返回的不是 JSON：${text.take(200)}")
    }

    /** 存下令牌；邮箱和套餐从 id_token 里读（没有就沿用旧的）。 */
    private fun save(o: JsonObject, old: Tokens?): Tokens {
        // Takes the middle dot-separated part of the id_token, base64url-decodes it and parses it
        // as JSON; any decoding failure gives null claims, and the old email and plan are kept.
        val claims = str(o, "id_token")?.split('.')?.getOrNull(1)
            ?.let { runCatching { Json.parse(String(Base64.getUrlDecoder().decode(it))) as? JsonObject }.getOrNull() }
        val auth = claims?.get("https://api.openai.com/auth") as? JsonObject
        val t = Tokens(
            access = str(o, "access_token") ?: throw ApiException(200, "令牌接口没给 access_token"),
            refresh = str(o, "refresh_token") ?: old?.refresh.orEmpty(),
            expires = engine.now() + ((o["expires_in"] as? JsonPrimitive)?.longOrNull ?: 3600L) * 1000L,
            email = claims?.let { str(it, "email") } ?: old?.email.orEmpty(),
            plan = auth?.let { str(it, "chatgpt_plan_type") } ?: old?.plan.orEmpty(),
        )
        tokens = t
        file.writeText(com.ixratix.jixunying.model.appJson.encodeToString(Tokens.serializer(), t))
        return t
    }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        const val PORT = 1455

        /** 在本机端口上等浏览器跳回 [path]，返回网址里的参数；到时没等到就抛出。 */
        fun waitCallback(server: ServerSocket, timeoutMs: Long, path: String, label: String): Map<String, String> {
            // Loops until a request hits path or the deadline passes. soTimeout is reset to the
            // time left each round, and is at least 1 ms because 0 would wait forever.
            val until = System.currentTimeMillis() + timeoutMs
            while (true) {
                val left = until - System.currentTimeMillis()
                if (left <= 0) throw Account.AccountException("等 $label 授权超时了，再试一次")
                server.soTimeout = left.toInt().coerceAtLeast(1)
                // A timeout loops back to the deadline check, which then throws.
                val sock = try { server.accept() } catch (_: SocketTimeoutException) { continue }
                try {
                    // Only the request line is read, and its second token is the target: "GET
                    // /auth/callback?code=x&state=y HTTP/1.1" gives
                    // "/auth/callback?code=x&state=y".
                    val target = sock.getInputStream().bufferedReader().readLine()?.split(" ")?.getOrNull(1).orEmpty()
                    // Any other path gets a 404 and the loop keeps waiting.
                    val ok = target.substringBefore('?') == path
                    val page = if (ok) "$label 授权好了，可以关掉这个页面，回到 AI集训营。" else "不是这里。"
                    val body = "<html><head><meta charset=\"utf-8\"></head><body><p>$page</p></body></html>".toByteArray()
                    sock.getOutputStream().apply {
                        write("HTTP/1.1 ${if (ok) "200 OK" else "404 Not Found"}\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
                        write(body); flush()
                    }
                    // Pairs without '=' are dropped, keys and values are URL-decoded, and a
                    // repeated key keeps its last value.
                    if (ok) return target.substringAfter('?', "").split('&').filter { '=' in it }.associate {
                        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                    }
                } finally {
                    runCatching { sock.close() }
                }
            }
        }
    }
}

/** 现在的 ChatGPT 账号状态（给 AppState.chatgpt）。 */
internal fun Engine.chatgptInfo(): ChatGptInfo = chatgptAuth.info()
