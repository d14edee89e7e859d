package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.AccountInfo
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.appJson
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

/**
 * 本机账号：绑定 GitHub（OAuth 网页授权，回调到本机一个临时端口），导出 / 导入备份码。
 * GitHub 的网址和 OAuth 应用的 client id / secret 都是设置（services 里的 github、githubApi、githubClientId、githubClientSecret）。
 * 手机配对了电脑时，换取这一步可以交给电脑做（[viaHost]，由 GitHubViaHost 装上）。
 */
class Account(private val engine: Engine) {
    class AccountException(message: String) : Exception(message)

    /** 一次进行中的 GitHub 授权：回调用的本机端口、防伪 state。 */
    class GithubPending(val clientId: String, val clientSecret: String, val server: ServerSocket, val state: String)

    @Serializable
    data class GithubUser(val login: String, val id: Long, val name: String, val avatar: String)

    @Volatile internal var viaHost: (suspend (String, String, String) -> GithubUser?)? = null

    /** 账号的指令。GitHubExchange 是已配对的手机请这台电脑代换：结果是 GithubUser 的 JSON。 */
    suspend fun handle(c: Command): CommandResult = when (c) {
        Command.AccountGitHubSignIn -> startGithub()
        Command.AccountGitHubUnbind -> unbindGithub()
        Command.AccountExport -> export()
        is Command.AccountImport -> import(c.code)
        is Command.GitHubExchange -> CommandResult(true, data = appJson.encodeToString(GithubUser.serializer(), githubExchange(c.clientId, c.clientSecret, c.code, "", "")))
        else -> CommandResult(false, "账号管不了这件事")
    }

    /** 用授权码换 GitHub 身份：先问电脑（连着时），否则自己换令牌再读资料。 */
    suspend fun githubExchange(clientId: String, clientSecret: String, code: String, state: String, sessionId: String): GithubUser {
        viaHost?.invoke(code, clientId, clientSecret)?.let { return it }
        val s = engine.state.settings
        val http = Http.client(engine.state.settings.proxy)
        val tokenText = http.submitForm("${s.service("github").trimEnd('/')}/login/oauth/access_token", parameters {
            append("client_id", clientId); append("client_secret", clientSecret); append("code", code); append("state", state)
        }) { header("Accept", "application/json") }.bodyAsText()
        val tok = runCatching { Json.parse(tokenText) as? JsonObject }.getOrNull()
            ?: throw AccountException("GitHub 换令牌返回的不是 JSON：${tokenText.take(200)}")
        val token = str(tok, "access_token") ?: throw AccountException("GitHub 没给令牌：${str(tok, "error_description") ?: str(tok, "error") ?: tokenText.take(200)}")
        val resp = http.get("${s.service("githubApi").trimEnd('/')}/user") {
            header("Authorization", "Bearer $token"); header("Accept", "application/vnd.github+json")
        }
        val body = resp.bodyAsText()
        if (resp.status.value !in 200..299) throw AccountException("读 GitHub 资料失败（${resp.status.value}）：${body.take(200)}")
        val u = Json.parse(body) as? JsonObject ?: throw AccountException("GitHub 资料不是 JSON")
        engine.logLine("JxyAccount", "GitHub 换取完成（会话 ${sessionId.take(8)}）")
        return GithubUser(str(u, "login").orEmpty(), (u["id"] as? JsonPrimitive)?.longOrNull ?: 0L, str(u, "name").orEmpty(), str(u, "avatar_url").orEmpty())
    }

    /** 开始绑定：在本机开一个回调端口，返回要在浏览器里打开的授权网址，后台等回调。 */
    fun startGithub(): CommandResult {
        val s = engine.state.settings
        val clientId = s.service("githubClientId")
        if (clientId.isBlank()) return CommandResult(false, "还没配 GitHub 登录用的 client id（设置里的 githubClientId）")
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val pending = GithubPending(clientId, s.service("githubClientSecret"), server, UUID.randomUUID().toString())
        val redirect = "http://127.0.0.1:${server.localPort}/auth/github"
        val url = "${s.service("github").trimEnd('/')}/login/oauth/authorize?client_id=${enc(clientId)}&redirect_uri=${enc(redirect)}&state=${pending.state}&scope=read:user"
        engine.updateState { it.copy(account = it.account.copy(githubSigningIn = true, githubError = "")) }
        engine.scope.launch {
            val error = try {
                val q = withContext(Dispatchers.IO) { waitGithubCallback(pending, 5 * 60_000L) }
                if (q["state"] != pending.state) throw AccountException("回调的 state 对不上，没敢用")
                val code = q["code"] ?: throw AccountException(q["error_description"] ?: q["error"] ?: "GitHub 没给授权码")
                engine.adoptGithub(exchangeGithubCode(pending, code, pending.state, engine.state.account.id))
                null
            } catch (e: Throwable) {
                e.message ?: e.toString()
            } finally {
                runCatching { server.close() }
            }
            engine.updateState { it.copy(account = it.account.copy(githubSigningIn = false, githubError = error.orEmpty())) }
        }
        return CommandResult(true, data = url)
    }

    fun unbindGithub(): CommandResult {
        engine.updateState { it.copy(account = it.account.copy(githubLogin = "", githubName = "", githubAvatar = "", githubError = "")) }
        return CommandResult(true)
    }

    /** 备份码：账号信息的 JSON，Base64 包一层。 */
    fun export(): CommandResult {
        val a = engine.state.account.let { if (it.id.isBlank()) it.copy(id = engine.newId(), createdAt = engine.now()) else it }
        if (a != engine.state.account) engine.updateState { it.copy(account = a) }
        val code = Base64.getUrlEncoder().withoutPadding().encodeToString(appJson.encodeToString(AccountInfo.serializer(), a.copy(githubSigningIn = false, githubError = "")).toByteArray())
        return CommandResult(true, data = code)
    }

    fun import(code: String): CommandResult {
        val a = runCatching { appJson.decodeFromString(AccountInfo.serializer(), String(Base64.getUrlDecoder().decode(code.trim()))) }.getOrNull()
            ?: return CommandResult(false, "备份码不对：复制完整了吗？")
        engine.updateState { it.copy(account = a) }
        return CommandResult(true, "账号导入好了")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}

/** 把 GitHub 身份记进账号；有变化才写，返回是否变了。 */
internal fun Engine.adoptGithub(u: Account.GithubUser): Boolean {
    val a = state.account
    if (a.githubLogin == u.login && a.githubName == u.name && a.githubAvatar == u.avatar) return false
    updateState { it.copy(account = it.account.copy(githubLogin = u.login, githubName = u.name, githubAvatar = u.avatar, githubError = "")) }
    return true
}

/** 手机经电脑换取 GitHub 身份（GitHubViaHost 装上；电脑没连上时回 null）。 */
internal fun Engine.setGithubViaHost(f: suspend (String, String, String) -> Account.GithubUser?) {
    account.viaHost = f
}
