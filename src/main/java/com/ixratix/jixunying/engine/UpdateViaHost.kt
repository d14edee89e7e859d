/*
 * Gets an update package through the paired computer: the phone asks it to download the asset,
 * then pulls the resulting file back. fetch first checks pairing, connection and that the computer
 * reports a version, then calls askHost in a bounded retry loop while mirroring the computer's
 * progress into the first half of onProgress. askHost races the command reply against a watchdog
 * that reads the shared store state, and returns null when progress ends with no reply within
 * hostDoneGraceMs. Once a file name comes back, fileBytes retrieves it while the downloads map
 * drives the second half.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.client.RemoteBackend
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.UpdateInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * 电脑代下：升级包交给已配对的电脑下，手机再从电脑取回。
 *
 * 电脑那边带着同一个 sha256 去下。
 *
 * 电脑不保证下完会把结果发回来：进度结束后再等 [hostDoneGraceMs] 还没回话，
 * 就放弃这一问，再问一次。
 */
class UpdateViaHost(
    private val hub: Hub,
    /** 日志（中文）。 */
    private val log: (String) -> Unit = {},
) {

    /**
     * @param onProgress 0~1，整条线。电脑拉、传回来各占一半。
     * @throws IllegalStateException 带能给用户看的原因
     */
    suspend fun fetch(
        info: UpdateInfo,
        onProgress: (Float) -> Unit,
    ): ByteArray {
        val backend = hub.remote.value
            ?: throw IllegalStateException("这台手机没配对电脑，没法请电脑代下")
        if (backend.conn.value !is ConnState.Connected) {
            throw IllegalStateException("电脑现在没连上，没法请电脑代下")
        }
        // 电脑没报版本就当它太老，不会代下
        val host = backend.store.state.value.appVersion
        // An empty appVersion is treated as a computer too old to fetch on the phone's behalf.
        if (host.isEmpty()) {
            throw IllegalStateException("电脑上的 AI集训营 太老，不会代下；先把电脑更新了")
        }

        log("请电脑代下 ${info.assetName}（电脑是 $host）")

        // 问电脑下；电脑的进度从它的 state 收，占前一半
        var filename: String? = null
        var lastErr = ""
        coroutineScope {
            // Collecting a StateFlow never finishes by itself, so this job must be cancelled in
            // the finally, or coroutineScope would never return.
            val poll = launch {
                backend.store.state.collect { st ->
                    if (st.hostFetchProgress >= 0f) onProgress(st.hostFetchProgress * 0.5f)
                }
            }
            try {
                // Runs attempts 1 to 4, so the computer is asked at most four times.
                for (attempt in 1 until 5) {
                    val t0 = System.currentTimeMillis()
                    // null：电脑下完了，回话没等到
                    val r = askHost(backend, info)
                    val dt = (System.currentTimeMillis() - t0) / 1000
                    if (r == null) {
                        log("第 $attempt 次问：电脑那边下完了，${dt} 秒没等到回话，再问一次")
                        lastErr = "电脑下完了但回话没到手机"
                        continue
                    }
                    log("第 $attempt 次问：${dt} 秒后电脑回了：" +
                        if (r.ok) "下好了（文件 ${r.data}）" else r.message)
                    if (r.ok) { filename = r.data; break }
                    lastErr = r.message
                    // 没得代——重问没有用，再问也这句
                    if (r.message.contains("只替") || r.message.contains("校验值")) break
                    // 太大：再问也一样
                    if (r.message.contains("太大")) break
                }
            } finally {
                poll.cancel()
            }
        }
        // If every attempt timed out or failed, lastErr holds the reason from the last one.
        val name = filename
            ?: error("电脑也没下成（$lastErr）")
        onProgress(0.5f)
        // 取回来：按文件 id 从电脑取，进度占后一半，每过一成记一次日志
        val t0 = System.currentTimeMillis()
        val downloaded = coroutineScope {
            var logged = -1
            val watch = launch {
                backend.downloads.collect { map ->
                    val p = map[name] ?: return@collect
                    onProgress(p * 0.5f + 0.5f)
                    // With p = 0.37 the overall progress is 0.685 and step is 3, so "30%" is
                    // logged once until p reaches 0.4.
                    val step = (p * 10f).toInt()
                    if (step != logged) {
                        logged = step
                        log("从电脑取：${step * 10}%（${(System.currentTimeMillis() - t0) / 1000} 秒）")
                    }
                }
            }
            try {
                val bytes = backend.fileBytes(name)
                log(
                    if (bytes == null) {
                        "从电脑取没成（${(System.currentTimeMillis() - t0) / 1000} 秒，停在 ${maxOf(0, logged) * 10}% 左右）"
                    } else {
                        "从电脑取完：${bytes.size} 字节，${(System.currentTimeMillis() - t0) / 1000} 秒"
                    },
                )
                // error throws IllegalStateException, matching what fetch documents for
                // user-facing reasons.
                bytes ?: error("电脑下好了，但取回手机没成功（网不好？再试一次，或者在「关于」里换条路）")
            } finally {
                watch.cancel()
            }
        }

        return downloaded
    }

    /**
     * 问一次。等到回话，或者电脑报的进度结束后再过 [hostDoneGraceMs] 还没回话——
     * 那就不等了，返回 null，让外头再问一次。
     */
    private suspend fun askHost(backend: RemoteBackend, info: UpdateInfo): CommandResult? =
        coroutineScope {
            val reply = async {
                backend.call(
                    Command.HostFetchUpdate(info.assetUrl, info.sha256, info.assetSize),
                )
            }
            // 看门狗：等电脑开始报进度，再等进度结束，之后再过一段宽限还没回话就取消这一问
            val quiet = launch {
                // Progress must first turn non-negative and then negative again, so a reply that
                // is merely slow before the fetch starts is never cut off.
                backend.store.state.first { it.hostFetchProgress >= 0f }
                backend.store.state.first { it.hostFetchProgress < 0f }
                kotlinx.coroutines.delay(hostDoneGraceMs)
                reply.cancel()
            }
            try {
                reply.await()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // 外头取消的就往上抛；只有看门狗取消的才当作没等到回话
                if (!isActive) throw e
                null
            } finally {
                quiet.cancel()   // 回话先到时看门狗还在等，收掉它
            }
        }

    companion object {
        /** 电脑进度结束后还等多久回话（毫秒）。 */
        @Volatile
        var hostDoneGraceMs: Long = 30_000L
    }
}
