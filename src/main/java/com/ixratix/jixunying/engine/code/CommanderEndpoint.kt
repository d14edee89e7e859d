/*
 * Serves one HTTP request per connection on a random loopback port. An accept thread hands each
 * socket to its own daemon thread, which parses the request line and headers by hand, reads
 * Content-Length bytes, checks the bearer token with the commander, and passes the body to
 * Commander.handle. A null reply becomes 202 with an empty body and anything else becomes 200. The
 * socket is closed after the one response.
 */
package com.ixratix.jixunying.engine.code

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking

/**
 * 团长的 MCP 端点：本机 127.0.0.1 上一个随机端口，`POST /mcp` 收一条 JSON-RPC，
 * 凭 `Authorization: Bearer <令牌>` 交给 [Commander.handle]，回 JSON（通知回 202）。
 */
class CommanderEndpoint(private val commander: Commander) {
    /**
     * Port 0 lets the OS pick a port, which is then read back through port; the backlog is 50, and
     * binding is to loopback only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        Thread {
            while (!server.isClosed) {
                // A failed accept is skipped; the loop ends only when the server socket is closed.
                val s = runCatching { server.accept() }.getOrNull() ?: continue
                Thread { runCatching { s.use { serve(it) } } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true; name = "jxy-mcp" }.start()
    }

    private fun serve(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        // Reads bytes up to LF, drops CR, and decodes the result as UTF-8. End of stream also ends
        // the line, so a cut-off request yields empty lines.
        fun line(): String {
            val b = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) b.write(c)
            }
            return b.toString(Charsets.UTF_8.name())
        }
        val request = line().split(' ')
        // Headers stop at the first empty line. Names are lowercased and trimmed, and a repeated
        // header keeps its last value.
        val headers = generateSequence { line().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // Reads until the buffer is full or the stream ends. A missing or non-numeric length gives
        // an empty body.
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { var n = 0; while (n < it.size) { val r = input.read(it, n, it.size - n); if (r < 0) break; n += r } }
        val token = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        val (code, reply) = when {
            // The route is checked before the token, so a wrong method or path gets 405 without
            // any lookup. A query string after /mcp is ignored.
            request.getOrNull(0) != "POST" || request.getOrNull(1)?.substringBefore('?') != "/mcp" -> 405 to ""
            !commander.knows(token) -> 401 to ""
            else -> runBlocking { commander.handle(token, body.toString(Charsets.UTF_8)) }?.let { 200 to it } ?: (202 to "")
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "No"}\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        s.getOutputStream().apply { write(head.toByteArray(Charsets.UTF_8)); write(bytes); flush() }
    }
}
