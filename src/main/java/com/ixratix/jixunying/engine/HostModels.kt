/*
 * Keeps the phone's engine in step with the provider configs held by the connected desktop, and
 * routes work for those providers to the desktop. start installs callbacks on the Engine (chat,
 * page reading and media listening), each of which sends a command over hub.remote and fails when
 * there is no Connected link. It then polls syncFromHost every 3 seconds. Each poll copies
 * qualifying desktop providers into engine.state as viaHost mirrors and deletes mirrors the
 * desktop no longer has.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.ProviderConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

/**
 * 「电脑本机的模型」主树侧据点：
 *
 *   1. 手机跟电脑连上后，把电脑本机配着的模型抄成副本（模型名、地址、模型列表）
 *      落到手机这张表里，标着「（电脑）」；
 *   2. 给手机的推理引擎接上通往电脑的一条线——这些模型的对话经这条线交给电脑来答；
 *   3. 守着连接：电脑本机上添模型、删模型，手机这张表跟着电脑本机合上，直接能用。
 *
 * 手机**单独**用这份 App，这个据点一个模型都不种，只有跟电脑连上了才有东西。
 * 本机地址之外的模型不经电脑中转。
 */
class HostModels(
    private val hub: Hub,
    private val engine: Engine,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    fun start() {
        // 先把线接上，再起守连接的循环
        install()

        // 连接的守护：连上了就差一下、差异了就写进手机这张表；断了就歇着等
        scope.launch {
            while (isActive) {
                // Any failure in a round is swallowed, so the loop keeps running and simply
                // retries after the next delay.
                runCatching { syncFromHost() }
                delay(3000)
            }
        }
    }

    fun install() {
        // The Connected state is checked on every call, not cached. A failed result becomes an
        // exception carrying the desktop's message, and a successful payload is decoded by
        // HostChatCodec.parseResult.
        engine.hostChat = { provider, models, messages, onText ->
            val remote = hub.remote.value?.takeIf { it.conn.value is ConnState.Connected }
            if (remote == null) throw IllegalStateException("「${provider.name}」是电脑本机的模型，要电脑开着、手机连上电脑才能用")
            val result = remote.callStreaming(
                com.ixratix.jixunying.model.Command.HostChat(provider.id, models, messages),
                onText,
            )
            if (!result.ok) throw IllegalStateException(result.message)
            HostChatCodec.parseResult(result.data)
        }

        // 平台链接的页面和音频也交给电脑来读
        engine.hostBrowser = object : HostBrowser {
            // Read afresh on every access, so it follows connection changes without the sync loop.
            override val online: Boolean
                get() = hub.remote.value?.conn?.value is ConnState.Connected
            private fun remote(): com.ixratix.jixunying.client.RemoteBackend =
                hub.remote.value?.takeIf { it.conn.value is ConnState.Connected }
                    ?: throw IllegalStateException("手机上没有浏览器，这种平台链接要交给电脑读：要电脑开着、手机连上电脑")
            override suspend fun page(url: String): kotlinx.serialization.json.JsonObject {
                val result = remote().call(com.ixratix.jixunying.model.Command.HostPage(url))
                // A blank failure message is replaced by a fixed fallback, so the exception never
                // has empty text.
                if (!result.ok) throw IllegalStateException(result.message.ifBlank { "电脑没读成" })
                return com.ixratix.jixunying.model.appJson.parseToJsonElement(result.data).jsonObject
            }
            override suspend fun listen(url: String, media: String): com.ixratix.jixunying.model.CommandResult =
                remote().call(com.ixratix.jixunying.model.Command.HostListen(url, media))
        }
    }

    /** 按这台电脑本机此刻的模型，把手机表里的「（电脑）」副本校准。
     *  返回这一轮手机表有没有动。
     *  没连上电脑不动它。 */
    internal suspend fun syncFromHost(): Boolean {
        // Without a remote, or while it is not Connected, nothing is read or written and the round
        // reports no change.
        val remote = hub.remote.value ?: return false
        if (remote.conn.value !is ConnState.Connected) return false
        val host = remote.store.state.value
        val phone = engine.state
        // Desktop entries that are themselves viaHost are excluded, and only those whose baseUrl
        // passes HostChatCodec.isLoopback are mirrored.
        val providers = host.providers.filter { !it.viaHost && HostChatCodec.isLoopback(it.baseUrl) }
        var changed = false

        for (p in providers) {
            // 手机上同 id 的是自己的配置就不碰；手机上删过的（有墓碑）别复活
            if (phone.provider(p.id)?.viaHost == false) continue
            if (phone.provider(p.id) == null && phone.configDeleted.any { it.id == p.id }) continue

            val mirror = ProviderConfig(
                id = p.id, presetId = p.presetId,
                name = p.name.removeSuffix("（电脑）") + "（电脑）",
                baseUrl = p.baseUrl, models = p.models,
                enabled = p.enabled, viaHost = true,
            )
            val current = phone.provider(p.id)
            // updatedAt is set to 0L before comparing, so that field is left out of the check. Any
            // other difference from the mirror triggers a save.
            if (current?.copy(updatedAt = 0L) != mirror) {
                engine.call(Command.SaveProvider(mirror))
                changed = true
                // 头一回落这张卡：把电脑上挂在它下面的人物也带过来（手机上已有或删过的不动）
                if (current == null) {
                    for (m in host.members) {
                        if (m.providerId != p.id) continue
                        // Members already on the phone, or tombstoned there, are left alone even
                        // if the desktop version differs.
                        if (phone.member(m.id) != null || phone.configDeleted.any { it.id == m.id }) continue
                        engine.call(Command.SaveMember(m))
                    }
                }
            }
        }
        // 电脑本机已经没有的卡，手机这边删掉。
        // 电脑上一张卡都没有时不删，免得拿空数据把手机上的副本全删掉
        if (host.providers.isEmpty()) return changed
        // Built from the filtered list, so a desktop card that stops qualifying also loses its
        // phone mirror.
        val stillThere = providers.map { it.id }.toSet()
        // Only viaHost entries are candidates, so the phone's own providers are never deleted
        // here.
        engine.state.providers.filter { it.viaHost && it.id !in stillThere }.forEach { gone ->
            engine.call(Command.DeleteProvider(gone.id))
            changed = true
        }
        return changed
    }

    companion object {
        /** 手机没连上电脑时读不了平台链接的提示 */
        const val PAGE_OFFLINE = "手机上没有浏览器，这种平台链接要交给电脑读：要电脑开着、手机连上电脑"
    }
}
