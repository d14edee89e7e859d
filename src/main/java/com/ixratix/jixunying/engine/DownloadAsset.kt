/*
 * Downloads a release asset into a ".part" file, checks its SHA-256 and hands it to adopt, trying
 * the Gitee mirror routes first and then the routes of the main asset URL. download turns an empty
 * route into null and passes it on as only, which narrows which stage and which routes run. Both
 * stages share one part file, and it is deleted after every failed or cancelled attempt. Progress
 * jumps to 1 for an already prepared file and drops back to 0 when the mirror stage gives up.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UpdateInfo

import java.io.File
import java.util.concurrent.CancellationException

/**
 * 把发行版的文件下下来并核对 SHA-256。route：""（自动）/ gitee / direct / proxy。abortIfSlow：主通道最后一条线路太慢时也中止。
 */
internal suspend fun Updater.download(
    info: UpdateInfo,
    route: String,
    abortIfSlow: Boolean = false,
    onProgress: (Float) -> Unit,
): File = downloadAsset(info, route.ifEmpty { null }, onProgress, abortIfSlow)

/**
 * only is null for automatic choice, or "gitee", "direct" or "proxy". Any other value skips the
 * mirror stage and then acts like null in the main stage.
 */
internal suspend fun Updater.downloadAsset(
    info: UpdateInfo,
    only: String?,
    onProgress: (Float) -> Unit,
    abortIfSlow: Boolean,
): File {
    require(info.assetUrl.isNotEmpty()) { "这一版没有这台设备能用的文件" }
    check(info.sha256.isNotEmpty()) { "发行版没给这个文件的校验值，不敢装；去发行版网页手动下载吧" }
    check(info.assetSize <= Updater.MAX_SIZE) {
        "文件太大（${info.assetSize / 1024 / 1024} MB），不像是安装包"
    }
    // When ready returns a file for this info, that file is returned without touching the network.
    ready(info)?.let { ok ->
        onProgress(1f)
        return ok
    }
    dir.mkdirs()
    val dest = File(dir, info.assetName)
    val part = File(dir, "${info.assetName}.part")

    // 第一站：国内镜像（Gitee）。
    val mirror = info.mirrorUrl.takeIf { it.isNotEmpty() && (only == null || only == "gitee") }
    // Forcing gitee without a mirror URL fails at once instead of falling through to the main
    // channel.
    if (only == "gitee" && mirror == null) {
        throw IllegalStateException("这一版国内镜像（Gitee）上没有这个文件，换条路吧")
    }
    if (mirror != null) {
        var lastMirrorErr: Throwable? = null
        for (route in routes(mirror)) {
            val t0 = System.currentTimeMillis()
            try {
                // 只有自动选路（only==null）时，太慢就放弃这条线路
                fetch(route, mirror, part, info.assetSize, only == null, onProgress)
                val seconds = (System.currentTimeMillis() - t0) / 1000
                val downloaded = part.length()
                log("下 ${info.assetName}：国内镜像（${route ?: "直连"}）用了 $seconds 秒，$downloaded 字节")
                if (Updater.sha256(part) == info.sha256) return adopt(part, dest)
                // 校验值对不上：不装，清掉，不再试别的镜像线路
                part.delete()
                log("下 ${info.assetName}：国内镜像下来的校验值对不上，删掉")
                lastMirrorErr = IllegalStateException("国内镜像下来的文件和校验值对不上")
                break
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine stops, but the partial file is removed
                // first.
                if (t is CancellationException) {
                    part.delete()
                    throw t
                }
                lastMirrorErr = t
                part.delete()
                log("下 ${info.assetName}：国内镜像（${route ?: "直连"}）没成：${Updater.why(t)}")
            }
        }
        // Only a forced gitee route ends here; in automatic mode a mirror failure moves on to the
        // main channel.
        if (only == "gitee") throw IllegalStateException("国内镜像（Gitee）没下下来（${Updater.why(lastMirrorErr)}）")
        // 镜像没成就走主通道；进度回到 0
        onProgress(0f)
    }

    // 第二站：GitHub 主通道；走线顺应 only 预筛
    val routes = routes(info.assetUrl).let { list ->
        when (only) {
            "direct" -> listOf<String?>(null)
            "proxy" -> list.filterNotNull().ifEmpty {
                throw IllegalStateException("这台设备没设代理，走不了代理这条路")
            }
            else -> list
        }
    }
    var lastErr: Throwable? = null
    // The first route gets a second try. For routes [null, p] the sequence is [null, null, p],
    // while a single route is tried only once.
    val sequence = if (routes.size > 1) listOf(routes[0], routes[0]) + routes.drop(1) else routes
    sequence.forEachIndexed { idx, route ->
        if (idx == 1 && lastErr is Updater.SlowDownload) return@forEachIndexed
        val t0 = System.currentTimeMillis()
        try {
            // Every attempt except the last may abort when slow, so the final route is allowed to
            // finish unless abortIfSlow is set.
            fetch(route, info.assetUrl, part, info.assetSize, canAbort = abortIfSlow || idx < sequence.lastIndex, onProgress)
            val seconds = (System.currentTimeMillis() - t0) / 1000
            val downloaded = part.length()
            log("下 ${info.assetName}：${route ?: "直连"} 用了 $seconds 秒，$downloaded 字节")
            // 下完就核对：坏文件当场删掉，不留坏包
            val actual = Updater.sha256(part)
            if (actual != info.sha256) {
                part.delete()
                throw IllegalStateException("下下来的文件和 GitHub 给的校验值对不上（可能下坏了），已删掉，再试一次")
            }
            return adopt(part, dest)
        } catch (t: Throwable) {
            if (t is CancellationException) {
                part.delete()
                throw t
            }
            // An IllegalStateException, including the checksum mismatch above, ends the loop at
            // once instead of trying the remaining routes.
            if (t is IllegalStateException) throw t
            lastErr = t
            part.delete()
            log("下 ${info.assetName}：${route ?: "直连"} 没成：${Updater.why(t)}")
        }
    }
    // A slow final attempt is thrown as SlowDownload itself, so callers can tell it apart from
    // other failures. Any other error is wrapped with its reason.
    throw lastErr as? Updater.SlowDownload ?: IllegalStateException("下载没成功（${Updater.why(lastErr)}）")
}
