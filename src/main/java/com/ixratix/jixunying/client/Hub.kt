package com.ixratix.jixunying.client

import com.ixratix.jixunying.engine.DeviceSyncer
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.GitHubViaHost
import com.ixratix.jixunying.engine.HostModels
import com.ixratix.jixunying.engine.MemorySyncer
import com.ixratix.jixunying.engine.UpdateViaHost
import com.ixratix.jixunying.model.PairingCode
import com.ixratix.jixunying.model.SyncInfo
import com.ixratix.jixunying.model.appJson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

/** 配对过的电脑：电脑的 id 和名字、这台手机在它那儿的 id 和钥匙（配对时手机新起的）、经哪些中转服务器找它。 */
@Serializable
data class PairedHost(
    val hostId: String,
    val hostName: String = "",
    val deviceId: String,
    val deviceKey: String,
    val brokers: List<String>,
)

/**
 * 本机引擎 + 配对的电脑 + 两边的同步。界面用 [useRemote] 在两者间切换。
 * 配对存在 [root]/host.json，下次启动自动连。
 */
class Hub(
    val engine: Engine,
    private val root: File,
    private val deviceName: String,
    /** 这台是被手机连的电脑（手机上为 false）。 */
    val hostRole: Boolean = false,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val local = LocalBackend(engine, scope)
    val remote = MutableStateFlow<RemoteBackend?>(null)
    val useRemote = MutableStateFlow(false)
    val sync = MutableStateFlow(SyncInfo())
    private var syncNow: () -> Unit = {}
    private val file get() = File(root, "host.json")

    init {
        runCatching { appJson.decodeFromString(PairedHost.serializer(), file.readText()) }.getOrNull()?.let { remote.value = open(it) }
        engine.updates.viaHost = UpdateViaHost(this) { engine.logLine("JxyUpdate", it) }::fetch
        // 电脑在线时，共享的微信账号由电脑回复
        engine.weixin.hostOnline = { remote.value?.conn?.value is ConnState.Connected }
        // 电脑离线时由哪台接着答：电脑上设的备用设备（最后一次看到的），和这台的名字比
        engine.weixin.deviceName = deviceName
        engine.weixin.mainBackup = { id -> remote.value?.store?.state?.value?.weixin?.bots?.firstOrNull { it.botId == id }?.backup }
        DeviceSyncer(this, engine, deviceName, root).start()
        MemorySyncer(this, engine).start()
        HostModels(this, engine).start()
        GitHubViaHost(this, engine).start()
    }

    private fun open(h: PairedHost) = RemoteBackend(h, deviceName) { syncNow() }

    /** 同步器把「马上同步一趟」交到这里。 */
    fun setSyncNow(f: () -> Unit) { syncNow = f }

    /** 切到电脑；切不过去时返回给人看的原因。 */
    fun switchToRemote(): String? {
        val r = remote.value ?: return "还没配对电脑：设置 → 连接电脑"
        val c = r.conn.value
        if (c is ConnState.Failed) return "没连上电脑：${c.reason}"
        useRemote.value = true
        return null
    }

    /** 用电脑给的配对码配对；成了返回 null，否则返回原因。 */
    suspend fun pair(code: String): String? {
        val c = PairingCode.decode(code) ?: return "配对码不对：要整段复制，以 ${PairingCode.PREFIX} 开头"
        val r = RemoteBackend(PairedHost(c.h, c.n, UUID.randomUUID().toString(), Relay.newSecret(), c.b), deviceName, c.p) { syncNow() }
        // Failed alone may be a broker that is down while the next one answers, so only a refusal ends the wait early.
        withTimeoutOrNull(PAIR_WAIT_MS) { r.conn.first { it is ConnState.Connected || r.revoked.value } }
        val c2 = r.conn.value
        if (c2 !is ConnState.Connected) {
            r.close()
            return (c2 as? ConnState.Failed)?.reason ?: "电脑没回话：电脑要开着、能上网"
        }
        root.mkdirs()
        file.writeText(appJson.encodeToString(PairedHost.serializer(), r.host))
        remote.value?.close()
        remote.value = r
        return null
    }

    /** 取消配对：断开、忘掉这台电脑，切回本机。 */
    fun unpair() {
        useRemote.value = false
        remote.value?.close()
        remote.value = null
        file.delete()
    }

    private companion object {
        const val PAIR_WAIT_MS = 20_000L
    }
}
