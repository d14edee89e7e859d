/*
 * Streams an HTTP video download into a temporary file, then reads it back as bytes.
 * downloadPostVideo owns the temporary file and deletes it in finally, whether the download worked
 * or failed. downloadPostVideoResponse throws on a non-2xx status, or when the declared or actual
 * size goes over the cap.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.jvm.javaio.toInputStream

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下载作品的视频（带上作品页当来源），最多 100 MB；下不来或太大就抛错。 */
internal suspend fun Engine.downloadPostVideo(url: String, referer: String): ByteArray {
    val dest = createTempVideoFile()
    try {
        Http.client(null).prepareGet(url) { header(HttpHeaders.Referrer, referer) }
            .execute { downloadPostVideoResponse(it, dest, 100L * 1024 * 1024) }
        return readVideoBytes(dest)
    } finally {
        dest.delete()
    }
}

private suspend fun downloadPostVideoResponse(resp: HttpResponse, dest: File, cap: Long) {
    if (resp.status.value !in 200..299) error("下载视频 HTTP ${resp.status.value}")
    val declared = resp.headers["Content-Length"]?.toLongOrNull()
    // A missing or unparsable Content-Length skips this early check, but the read loop still
    // enforces the cap.
    if (declared != null && declared > cap) {
        error("视频太大（${declared / 1024 / 1024} MB，最多下 100 MB）")
    }
    withContext(Dispatchers.IO) {
        val channel = resp.bodyAsChannel()
        channel.toInputStream().use { input ->
            FileOutputStream(dest).use { out ->
                val buf = ByteArray(65536)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // The cap is checked before writing, so the file never holds more than cap
                    // bytes.
                    if (total > cap) error("视频太大（超过 100 MB）")
                    out.write(buf, 0, n)
                }
            }
        }
    }
}
