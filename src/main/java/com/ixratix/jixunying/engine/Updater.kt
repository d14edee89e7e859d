/*
 * Checks a release API for the newest version and downloads the matching installer into dir. The
 * installer is kept only when its SHA-256 matches the digest from the release data. check sends
 * non-phone or mirror-less setups straight to checkGithub; on a phone it runs the mirror and
 * GitHub side by side, and pick keeps the newer answer. parse and parseMirror turn the JSON into
 * an UpdateInfo, and download and adoptBytes both end in adopt, which renames the verified file
 * and empties the rest of dir. Every network call walks the list from routes, proxy first and
 * direct last, and with api overridden and jxy.update.mirror unset, mirrorApi defaults to null so
 * the mirror is never asked.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UpdateInfo
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 软件自己查新版、下载安装包。
 *
 * 靠 GitHub 的 Releases；手机端还会同时问国内镜像。
 * 下载的安装包校验 SHA-256，校验不过就不放进安装目录。
 */
class Updater(
    /**
     * 下一个版本的安装包放这。
     */
    internal val dir: File,

    /**
     * 代理从这里拿。传个函数进来而不是字符串，每次用的时候再读。
     */
    private val proxy: () -> String?,

    /**
     * 现在跑在手机上吗。
     */
    private val isPhone: Boolean,

    /**
     * 能替换自己吗。能就下 windows zip，不能就下 exe。
     */
    private val canSwap: () -> Boolean = { false },

    /**
     * GitHub API 地址。
     */
    private val api: String = System.getProperty("jxy.update.api") ?: LATEST_API,

    /**
     * 装着的是哪版。不传就退到 jxy.version 属性，再退到这里的硬编码。
     */
    val current: String = System.getProperty("jxy.version") ?: "1.22.0",

    /**
     * 说话用。
     */
    internal val log: (String) -> Unit = {},

    /**
     * 下载开始多少毫秒后看看是不是太慢。
     */
    private val slowAfterMs: Long = System.getProperty("jxy.update.slowAfterMs")?.toLongOrNull() ?: 15_000L,

    /**
     * 平均下来不到每秒多少字节就算太慢。
     */
    private val minBytesPerSec: Long = System.getProperty("jxy.update.minSpeed")?.toLongOrNull() ?: 150 * 1024L,

    /**
     * 国内镜像的 API 地址，手机端同时问它。
     */
    private val mirrorApi: String? =
        System.getProperty("jxy.update.mirror") ?: if (api == LATEST_API) GITEE_API else null,

    /**
     * 镜像答上之后，再等 GitHub 多少毫秒。
     */
    private val githubGraceMs: Long = 8_000L,
) {
    // Thrown by fetch when the average speed is too low; download rethrows it instead of trying
    // the next route, so a slow transfer ends the whole download.
    class SlowDownload(msg: String) : Exception(msg)

    /**
     * 先走代理（本机地址不走），最后直连。
     */
    internal fun routes(url: String): List<String?> = buildList {
        /**
         * The proxy supplier is read on each call, so a changed setting applies to the next
         * request; a blank value or a loopback URL yields only the direct route, e.g. a proxy of "
         * " gives [null].
         */
        proxy()?.trim()?.let {
            if (it.isNotEmpty() && !loopback(url)) add(it)
        }
        /**
         * null means a direct connection and is always the last entry, so the list is never empty.
         */
        add(null)
    }

    /**
     * 问最新版号。手机端同时问镜像和 GitHub：镜像没结果就等 GitHub；
     * 镜像有结果就再等 GitHub githubGraceMs 毫秒，谁新用谁。
     */
    suspend fun check(): UpdateInfo {
        val mirror = mirrorApi
        // On non-phone devices, or with no mirror configured, GitHub alone decides.
        if (!isPhone || mirror == null) return checkGithub()
        return coroutineScope {
            // GitHub runs in a child coroutine while the mirror is awaited here, so the grace
            // period starts only once the mirror has answered.
            val gh = async { checkGithubResult() }
            val mr = checkMirror(mirror)
            // With no mirror result, GitHub's outcome is final, and its failure is thrown to the
            // caller.
            if (mr == null) awaitGithub(gh).getOrThrow()
            else {
                val gr = withTimeoutOrNull(githubGraceMs) { gh.await() }
                if (gr == null) {
                    // coroutineScope waits for all children before returning, so the unfinished
                    // GitHub request is cancelled here instead of holding up the result.
                    gh.cancel()
                    log("查最新版：GitHub ${githubGraceMs / 1000} 秒内没答上，用国内镜像的 ${mr.version}")
                }
                // A failed GitHub result becomes null, leaving the mirror's answer in use.
                pick(mr, gr?.getOrNull())
            }
        }
    }

    private fun pick(mirror: UpdateInfo, github: UpdateInfo?): UpdateInfo {
        // GitHub wins only when strictly newer: mirror 1.22.0 against GitHub 1.22.1 picks GitHub,
        // while equal versions keep the mirror.
        if (github != null && newer(github.version, mirror.version)) {
            log("查最新版：国内镜像是 ${mirror.version}，GitHub 已经是 ${github.version}，用 GitHub 的")
            return github
        }
        return mirror
    }

    /**
     * 下载好且校验对得上的安装包，没有就是 null。
     */
    fun ready(info: UpdateInfo): File? {
        val file = File(dir, info.assetName)
        // Every condition must hold, so an empty asset name or digest means nothing counts as
        // ready; the file is rehashed on every call.
        return if (info.assetName.isNotEmpty() && file.isFile && info.sha256.isNotEmpty() && sha256(file) == info.sha256) file else null
    }

    /**
     * 下安装包，一路不成换下一路，校验对得上才放进安装目录。
     */
    suspend fun download(
        info: UpdateInfo,
        abortIfSlow: Boolean = false,
        only: String? = null,
        onProgress: (progress: Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Refusing up front means no file without a digest can reach adopt.
        if (info.sha256.isEmpty()) error("没有校验值，不敢用")
        // A caller-supplied route replaces the proxy-then-direct list entirely.
        val routes = only?.let { listOf(it) } ?: routes(info.assetUrl)
        dir.mkdirs()

        val finalFile = File(dir, info.assetName)

        var lastWhy: Throwable? = null
        for ((i, route) in routes.withIndex()) {
            // Each route writes its own numbered part file, e.g. app.apk.part0 then app.apk.part1;
            // leftovers are cleared when adopt empties the directory.
            val part = File(dir, "${info.assetName}.part$i")
            try {
                fetch(route, info.assetUrl, part, info.assetSize, abortIfSlow) { p ->
                    onProgress(p)
                }
                // Digests are compared ignoring case; a mismatch deletes the part and moves on to
                // the next route.
                if (sha256(part).equals(info.sha256, true)) {
                    return@withContext adopt(part, finalFile)
                }
                part.delete()
                lastWhy = IllegalStateException("下载的文件和 GitHub 给的校验值对不上")
            } catch (e: CancellationException) {
                throw e
            } catch (e: SlowDownload) {
                throw e
            } catch (e: Throwable) {
                lastWhy = e
                log("下载：${route ?: "直连"} 没成：${why(e)}")
            }
        }
        // Reached only when every route failed; the message describes the last failure, including
        // a checksum mismatch.
        throw IllegalStateException(why(lastWhy))
    }

    internal suspend fun fetch(
        route: String?,
        url: String,
        out: File,
        expected: Long,
        canAbort: Boolean,
        onProgress: (Float) -> Unit,
    ) {
        Http.client(route).prepareGet(url) {
            timeout {
                // Two hours leaves room for large installers on slow links; the 20-second socket
                // timeout applies only to abortable downloads.
                requestTimeoutMillis = 2 * 60 * 60 * 1000L
                if (canAbort) socketTimeoutMillis = 20_000
            }
            header("User-Agent", "AIJixunying/${current}")
        }.execute { resp ->
            val total = resp.contentLength()?.takeIf { it > 0 } ?: expected
            val ch = resp.bodyAsChannel()
            val started = System.currentTimeMillis()
            out.outputStream().use { fs ->
                var done = 0L
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val packet = ch.readAvailable(buf, 0, buf.size)
                    // The loop ends on the first read that returns no bytes.
                    if (packet <= 0) break
                    fs.write(buf, 0, packet)
                    done += packet
                    // total is the server's Content-Length when positive, otherwise the expected
                    // size; when both are zero, progress is never reported.
                    if (total > 0) onProgress(done.toFloat() / total)
                    if (canAbort) {
                        // 过了 slowAfterMs 还是平均太慢，就放弃这一路
                        val elapsed = System.currentTimeMillis() - started
                        // elapsed already exceeds slowAfterMs here, so it is never zero; e.g.
                        // 2,000,000 bytes after 20,000 ms is 100,000 B/s, below the default
                        // 153,600, so this throws.
                        if (elapsed > slowAfterMs && done * 1000L / elapsed < minBytesPerSec) {
                            throw SlowDownload("下载太慢，每秒不到 ${minBytesPerSec / 1024} KB")
                        }
                    }
                }
            }
            // The size check is skipped when expected is 0, as with mirror results, which carry no
            // size.
            if (expected > 0 && out.length() != expected) throw IOException("下载的文件大小不对")
        }
    }

    companion object {
        const val GITEE_API = "https://gitee.com/api/v5/repos/example-user/ai-jixunying/releases/latest"
        const val GITEE_PAGE = "https://gitee.com/example-user/ai-jixunying/releases/tag/"
        /**
         * A getter, so jxy.update.prefix is re-read on every access.
         */
        val DOWNLOAD_PREFIX: String get() = System.getProperty("jxy.update.prefix") ?: "https://github.com/example-user/ai-jixunying/releases/download/"
        const val LATEST_API = "https://api.github.com/repos/example-user/ai-jixunying/releases/latest"
        const val MAX_SIZE = 600L * 1024 * 1024

        /**
         * Yields the string content for key, or an empty string when the key is missing, null, or
         * a non-string primitive such as a number.
         */
        private fun JsonObject.s(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

        /**
         * 镜像只认手机包，校验值从说明里按文件名找。
         */
        fun parseMirror(raw: JsonObject): UpdateInfo? {
            // A missing tag, APK asset or download URL makes the mirror result null, which sends
            // check back to GitHub.
            val tag = raw.s("tag_name").ifEmpty { return null }
            val body = raw.s("body")
            val asset = (raw["assets"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().firstOrNull { it.s("name").lowercase().endsWith(".apk") } ?: return null
            val apkName = asset.s("name"); val apkUrl = asset.s("browser_download_url").ifEmpty { return null }
            // The digest must follow the APK's file name within eight characters that are neither
            // alphanumeric nor newline, e.g. "app.apk: " then 64 hex digits; it is lowercased to
            // match sha256's output.
            val hex = Regex("""${Regex.escape(apkName)}[^0-9a-zA-Z\n]{0,8}([0-9a-fA-F]{64})""").find(body)?.groupValues?.get(1)?.lowercase() ?: return null
            // The asset URL is built from DOWNLOAD_PREFIX, the mirror's own download URL goes in
            // the last argument, and the size is 0.
            return UpdateInfo(tag.removePrefix("v"), tag, raw.s("name"), body, raw.s("created_at"), GITEE_PAGE + tag, apkName, DOWNLOAD_PREFIX + tag + "/" + apkName, 0, hex, "apk", apkUrl)
        }

        /**
         * A leading v or V and anything after '-' are dropped, and each part keeps only its
         * leading digits: "v2.10-beta" gives [2, 10], and "1.x" gives [1, 0].
         */
        fun parseVersion(v: String): List<Int> =
            v.trim().removePrefix("v").removePrefix("V")
                .substringBefore('-').split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

        fun newer(a: String, b: String): Boolean {
            val x = parseVersion(a)
            val y = parseVersion(b)
            // Missing parts count as 0, so 1.2 and 1.2.0 are equal and newer returns false; 1.10
            // beats 1.9 because parts compare as numbers.
            for (i in 0 until maxOf(x.size, y.size)) {
                val dx = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (dx != 0) return dx > 0
            }
            return false
        }

        fun parse(raw: JsonObject, isPhone: Boolean, canSwap: Boolean): UpdateInfo {
            val tag = raw.s("tag_name")
            val assets = (raw["assets"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            fun findAsset(ok: (String) -> Boolean) = assets.firstOrNull { ok(it.s("name").lowercase()) }
            // The priority is fixed: phones take the first .apk, swappable installs the first .zip
            // whose name contains windows, and others the first .exe, all matched on lowercased
            // names.
            val asset = when {
                isPhone -> findAsset { it.endsWith(".apk") } to "apk"
                canSwap -> findAsset { it.endsWith(".zip") && it.contains("windows") } to "zip"
                else -> findAsset { it.endsWith(".exe") } to "exe"
            }
            // Only a digest of the form sha256:<hex> yields a checksum; anything else leaves it
            // empty, which download and adoptBytes refuse, and kind stays empty when no asset
            // matched.
            return UpdateInfo(
                version = tag.removePrefix("v"),
                tag = tag,
                name = raw.s("name"),
                notes = raw.s("body"),
                publishedAt = raw.s("published_at"),
                pageUrl = raw.s("html_url"),

                assetName = asset.first?.s("name").orEmpty(),
                assetUrl = asset.first?.s("browser_download_url").orEmpty(),
                assetSize = (asset.first?.get("size") as? JsonPrimitive)?.longOrNull ?: 0,
                sha256 = asset.first?.s("digest")
                    ?.takeIf { it.startsWith("sha256:") }
                    ?.removePrefix("sha256:")
                    ?.lowercase().orEmpty(),
                kind = if (asset.first == null) "" else asset.second,
            )
        }

        fun sha256(f: File): String {
            val d = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { fs ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = fs.read(buf)
                    if (n < 0) break
                    d.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return d.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Turns failures into short log text, cutting exception messages to 60 or 80 characters.
         */
        fun why(e: Throwable?): String = when (e) {
            null -> "不知道为什么"
            is UnknownHostException -> "找不到 ${e.message ?: ""}：这台设备的网解析不了域名"
            is ConnectException -> "连不上：${e.message.orEmpty().take(60)}"
            is SocketTimeoutException, is HttpRequestTimeoutException -> "等太久没回应"
            is SSLException -> "加密连接没建成：${e.message.orEmpty().take(60)}"
            is Updater.SlowDownload -> e.message.orEmpty()
            else -> (e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName).take(80)
        }

        private fun loopback(url: String): Boolean =
            Regex("^https?://(127\\.0\\.0\\.1|localhost|\\[::1])[:/]").containsMatchIn(url)
    }

    /**
     * 问 GitHub，一路不成换下一路。
     */
    internal suspend fun checkGithub(): UpdateInfo {
        var block: String? = null
        var lastError: Throwable? = null
        for (route in routes(api)) {
            block = route
            try {
                // The response is handled inside execute's block, so the body is carried out
                // through this Ref and parsed only after execute returns.
                val lastBody = Ref.ObjectRef<String>().apply { element = "" }
                Http.client(route).prepareGet(api) {
                    timeout { requestTimeoutMillis = 30_000 }
                    header("Accept","application/vnd.github+json")
                    header("User-Agent", "AIJixunying/${current}")
                }.execute {
                    checkGithubResponse(it, lastBody)
                }
                // error() here throws IllegalStateException, which the catch below rethrows, so a
                // reply that is not a JSON object stops the check instead of trying the next
                // route.
                return parse(Json.parse(lastBody.element) as? JsonObject
                    ?: error("GitHub 返回的不是发行版信息"), isPhone, canSwap())
            }catch (e: CancellationException){
                throw e
            }catch (e:IllegalStateException) {
                throw e
            }catch (e: Throwable) {
                lastError = e
                log("查最新版：${block ?: "直连"} 没成：${why(lastError)}")
            }
        }
         // Reached when every route failed with something other than cancellation or
         // IllegalStateException.
         throw IllegalStateException("连不上 GitHub（${why(lastError)}）")
    }

    /**
     * 问国内镜像。没结果就是 null，由 GitHub 顶上。
     */
     private suspend fun checkMirror(url: String): UpdateInfo? {
         var lastBody: String
         var block: String? = null
         for (route in routes(url)) {
             block = route
             try {
                 val code = Ref.IntRef()
                 val body = Ref.ObjectRef<String>().apply { element = "" }
                 Http.client(route).prepareGet(url) {
                     timeout { requestTimeoutMillis = 15_000 }
                     header("User-Agent", "AIJixunying/$current")
                 }.execute { resp -> checkMirrorResponse(resp, code, body) }
                 val status = code.element
                 lastBody = body.element

                 // A non-2xx status returns null straight away without trying other routes; only
                 // thrown errors move on to the next route.
                 if (status !in 200..299) {
                     log("查国内镜像：HTTP $status，改查 GitHub")
                     return null
                 }
                 return (Json.parse(lastBody) as? JsonObject)
                     ?.let { parseMirror(it) }
                     .also { if (it == null) log("查国内镜像：最新一版没有手机包或者说明里没有校验值，改查 GitHub") }
             } catch (e: CancellationException) {
                 throw e
             } catch (e: Throwable) {
                 log("查国内镜像：${block ?: "直连"} 没成：${why(e)}")
             }
         }
         // Every route threw, so GitHub is left to answer.
         return null
     }

    /**
     * 把下好的文件换成正式名字，目录里别的文件都删掉。
     */
    internal fun adopt(part: File, target: File): File {
        // Renaming can fail, e.g. across file systems, so the part is copied and then deleted
        // instead.
        target.delete(); if (!part.renameTo(target)) part.copyTo(target, overwrite = true).also { part.delete() }
        // Every other file in dir is removed, including leftover part files and older installers,
        // so dir must not be shared.
        dir.listFiles()?.filter { it.isFile && it.name != target.name }?.forEach { it.delete() }
        return target
    }

    fun adoptBytes(bytes: ByteArray, info: UpdateInfo): File {
        if (info.sha256.isEmpty()) error("没有校验值，不敢用")
        dir.mkdirs()
        val part = File(dir, "${info.assetName}.part")
        part.writeBytes(bytes)
        // A mismatch deletes the part before failing, so no unverified bytes remain in dir.
        if (sha256(part) != info.sha256) {
            part.delete()
            error("从电脑取回来的文件和 GitHub 给的校验值对不上，没用它")
        }
        return adopt(part, File(dir, info.assetName))
    }
}
