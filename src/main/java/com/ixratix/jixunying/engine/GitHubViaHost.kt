/*
 * Lets the engine do GitHub work through a connected hub. install registers a callback that
 * forwards an exchange to the hub and decodes the returned user, and start also polls every three
 * seconds to copy a hub's existing GitHub login into the engine.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 经中枢代做 GitHub 换取：中枢已连上时，把换取请求转发给中枢执行并取回资料；
 * 中枢上已有 GitHub 登录时，也把身份同步进引擎。连不上就返回 null。
 */
class GitHubViaHost(
    private val hub: Hub,
    private val engine: Engine,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    fun start() {
        install()
        scope.launch {
            // runCatching keeps one failed sync from ending the loop, which runs until the scope
            // is cancelled.
            while (isActive) { runCatching { syncFromHost() }; delay(3_000) }
        }
    }

    internal fun syncFromHost(): Boolean {
        val remote = hub.remote.value ?: return false
        if (remote.conn.value !is ConnState.Connected) return false
        val account = remote.store.state.value.account
        // A blank login means the hub holds no GitHub sign-in, so nothing is adopted.
        if (account.githubLogin.isBlank()) return false
        return engine.adoptGithub(Account.GithubUser(account.githubLogin, 0L, account.githubName, account.githubAvatar))
    }

    fun install() {
        engine.setGithubViaHost { code, clientId, clientSecret ->
            val remote = hub.remote.value ?: return@setGithubViaHost null
            if (remote.conn.value !is ConnState.Connected) return@setGithubViaHost null
            val r = remote.call(Command.GitHubExchange(code, clientId, clientSecret))
            // A failed hub call throws with the hub's message, unlike the quiet null returned
            // while offline.
            if (!r.ok) throw Account.AccountException(r.message)
            appJson.decodeFromString(
                Account.GithubUser.serializer(), r.data,
            )
        }
    }
}
