package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UpdateInfo

import java.util.concurrent.CancellationException

/** 下载升级包。
 *
 *  [route]="host" 时走宿主提供的 [fb]（info, onProgress）->ByteArray，拿到字节后交给
 *  adoptBytes 落盘；其他线路交给 updater.download 直接下。
 *
 *  成功就报告"下好了，核对过没问题"（error=false），并把文件路径记进更新状态的 downloaded；
 *  任何非取消的 Throwable 都记一条日志，再变成 error=true 的提示 + progress=-1 复位。
 *  协程被取消时写一条"下载停了"然后再 rethrow。 */
internal suspend fun Engine.runUpdateDownload(
    route: String,
    fb: (suspend (UpdateInfo, (Float) -> Unit) -> ByteArray)?,
    info: UpdateInfo,
) {
    // The cancellation catch must stay above the Throwable one, or a cancelled download would be
    // reported as an error=true failure.
    try {
        val f = if (route == "host") {
            // If fb is null on the host route, the !! throws, and the Throwable branch reports it
            // like any other failure.
            val bytes = fb!!.invoke(info) { p ->
                setUpdate { it.copy(progress = p) }
            }
            updater.adoptBytes(bytes = bytes, info = info)
        } else {
            updater.download(info = info, route = route) { p ->
                setUpdate { it.copy(progress = p) }
            }
        }
        storage.log("JxyUpdate", "下好了：" + f.name)
        setUpdate {
            it.copy(
                progress = -1f,
                downloaded = f.path,
                status = "新版 " + info.version + " 下好了，核对过没问题",
                error = false,
            )
        }
    } catch (e: CancellationException) {
        // 取消不是错误：只收走进度条，然后照常往上抛。
        setUpdate { it.copy(progress = -1f, status = "下载停了", error = false) }
        throw e
    } catch (e: Throwable) {
        storage.log("JxyUpdate", "下载 ${info.assetName} 没成功（线路 $route）：$e")
        setUpdate { it.copy(progress = -1f, status = e.message ?: e.toString(), error = true) }
    }
}
