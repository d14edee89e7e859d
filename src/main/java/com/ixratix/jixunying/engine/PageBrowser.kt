package com.ixratix.jixunying.engine

import java.io.File
import kotlin.Pair
import kotlinx.serialization.json.JsonObject

/**
 * 端侧页面浏览器的统一接口，由 [createPageBrowser] 创建。
 */
interface PageBrowser {

    /**
     * 打开 [url]，等待 [settleMs] 毫秒让页面稳定后执行 [script]，返回 JSON 结果。
     */
    suspend fun snapshot(
        url: String,
        script: String,
        settleMs: Long = 15_000,
    ): JsonObject

    /** 拉取 [mediaUrl] 的音频，返回 PCM 字节和时长，最多 [maxSeconds] 秒。 */
    suspend fun audioPcm(mediaUrl: String, maxSeconds: Int): Pair<ByteArray, Double>

    /** 从本机视频文件抽取 [count] 帧（最长边不超过 [maxSide]），返回帧数据和时长。默认不支持。 */
    suspend fun fileFrames(file: File, count: Int, maxSide: Int): Pair<List<ByteArray>, Double> =
        throw UnsupportedOperationException("这个浏览器不能读本机视频")

    /** 从本机视频文件读取音频 PCM 和时长。默认不支持。 */
    suspend fun fileAudioPcm(file: File, maxSeconds: Int): Pair<ByteArray, Double> =
        throw UnsupportedOperationException("这个浏览器不能读本机视频")

    /** 把浏览器页面显示出来供用户登录。 */
    suspend fun showForLogin(url: String)

    /** 隐藏浏览器页面。 */
    suspend fun hide()

    /** 某域已保存的 cookie 名。 */
    suspend fun cookieNames(domain: String): Set<String>

    /** 浏览器是否在运行。 */
    fun running(): Boolean

    /** 释放浏览器资源。 */
    fun close()
}
