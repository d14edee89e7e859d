package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Settings
import com.ixratix.jixunying.model.UpdateInfo
import com.ixratix.jixunying.model.UpdateState
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 自更新的后台下载。Engine 持有一个：`val updates = Updates(this)`；它的 updater 按设置里的服务地址建：
 * `Updater(File(root, "update"), { state.settings.proxy }, isPhone = true, api = Updates.api(state.settings), mirrorApi = Updates.mirror(state.settings))`。
 * [viaHost]：配对了电脑时由持有 Hub 的一方填上（`UpdateViaHost(hub)::fetch`），"host" 线路就走它。
 */
class Updates(private val engine: Engine) {
    @Volatile var viaHost: (suspend (UpdateInfo, (Float) -> Unit) -> ByteArray)? = null
    @Volatile internal var job: Job? = null

    companion object {
        /** 查新版的地址：GitHub API 的主机换成设置里的 githubApi。 */
        fun api(s: Settings) = Updater.LATEST_API.replace("https://api.github.com", s.service("githubApi").trimEnd('/'))
        /** 国内镜像的地址：主机换成设置里的 gitee。 */
        fun mirror(s: Settings) = Updater.GITEE_API.replace("https://gitee.com", s.service("gitee").trimEnd('/'))
    }
}

internal fun Engine.setUpdate(f: (UpdateState) -> UpdateState) = updateState { it.copy(update = f(it.update)) }

/** 查最新版；比装着的新就记下来，已经下好且核对过的安装包也认上。 */
internal suspend fun Engine.checkUpdate(): CommandResult {
    setUpdate { it.copy(checking = true, error = false) }
    return try {
        val info = updater.check()
        val newer = Updater.newer(info.version, updater.current)
        val ready = if (newer) updater.ready(info)?.path.orEmpty() else ""
        setUpdate {
            it.copy(checking = false, checkedAt = now(), latest = info, newer = newer, downloaded = ready, error = false,
                status = if (newer) "有新版 ${info.version}" else "已经是最新版（${updater.current}）")
        }
        CommandResult(true, data = appJson.encodeToString(UpdateInfo.serializer(), info))
    } catch (c: CancellationException) {
        setUpdate { it.copy(checking = false) }
        throw c
    } catch (e: Throwable) {
        val why = Updater.why(e)
        setUpdate { it.copy(checking = false, checkedAt = now(), status = "没查到新版：$why", error = true) }
        CommandResult(false, why)
    }
}

/** 在后台下新版；route：""（自动）/ gitee / direct / proxy / host。 */
internal fun Engine.startUpdateDownload(route: String): CommandResult {
    val info = state.update.latest ?: return CommandResult(false, "先检查一下更新")
    if (updates.job?.isActive == true) return CommandResult(false, "已经在下载了")
    val fb = updates.viaHost
    if (route == "host" && fb == null) return CommandResult(false, "这台手机没配对电脑，没法请电脑代下")
    setUpdate { it.copy(progress = 0f, status = "正在下载 ${info.version}…", error = false) }
    updates.job = scope.launch { runUpdateDownload(route, fb, info) }
    return CommandResult(true)
}

/** 正在跑的下载（UpdateStop 取消它）。 */
internal val Engine.updateJob: Job? get() = updates.job
