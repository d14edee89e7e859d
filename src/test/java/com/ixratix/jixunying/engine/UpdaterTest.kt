/*
 * Tests the self-updater against a local HttpServer that plays both the release API and the
 * download host. start builds the package bytes and their SHA-256, serves a latest-release JSON
 * that names that digest, and creates a temporary folder. Each test builds an Updater whose API
 * address comes from Settings. One test expects a matching download to be kept and reported ready;
 * the other expects a mismatched hash to be refused and to leave no file behind.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Settings
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

/** 自更新：查新版走设置里的 githubApi 地址（这里是本机的替身），下好的包对得上 SHA-256 才收下。 */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Deterministic filler bytes, 200,000 of them, served as the package.
     */
    private val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }
    private var digest = ""
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var dir: File

    @Before fun start() {
        // Lowercase hex of the SHA-256, in the same form the release JSON sends as "sha256:<hex>".
        digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Port 0 lets the OS pick a free port, which is read back into base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/repos/example-user/ai-jixunying/releases/latest") { ex ->
            val body = """{"tag_name":"v9.9.9","name":"9.9.9","body":"修了些问题","html_url":"$base/page",
                "assets":[{"name":"app.apk","browser_download_url":"$base/dl/app.apk","size":${apk.size},"digest":"sha256:$digest"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/dl/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
        server.start()
        dir = Files.createTempDirectory("upd").toFile()
    }

    @After fun stop() { server.stop(0); dir.deleteRecursively() }

    /**
     * The githubApi service in Settings points the updater at the local server, and no mirror is
     * set.
     */
    private fun updater() = Updater(dir, { null }, isPhone = true, api = Updates.api(Settings(services = mapOf("githubApi" to base))), mirrorApi = null)

    @Test fun checksTheApiFromSettingsAndDownloadsAVerifiedPackage() = runBlocking {
        val u = updater()
        val info = u.check()
        assertEquals("9.9.9", info.version)
        assertEquals("apk", info.kind)
        assertTrue(Updater.newer(info.version, u.current))
        // A version with a trailing ".0" is not newer than the same version without it.
        assertFalse(Updater.newer("1.2", "1.2.0"))
        // Downloads straight from the asset URL with a no-op progress callback.
        val f = u.download(info = info, route = "direct") { }
        assertArrayEquals(apk, f.readBytes())
        assertEquals(f, u.ready(info))
    }

    @Test fun refusesAPackageWhoseHashDoesNotMatch() = runBlocking {
        val u = updater()
        // Copies the real release info but swaps in an expected hash that the served bytes do not
        // have.
        val bad = u.check().copy(sha256 = "0".repeat(64))
        try {
            u.download(info = bad, route = "direct") { }
            fail("校验值对不上还收下了")
        } catch (e: IllegalStateException) {
            assertTrue(e.message.orEmpty().contains("校验值"))
        }
        assertNull(u.ready(bad))
        // The rejected download leaves no app.apk in the updater folder.
        assertFalse(File(dir, "app.apk").exists())
    }
}
