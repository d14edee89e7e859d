// Stand-in for the computer that a phone pairs with (the desktop form of the app, which is not in this commit), for
// tests and the start command: on 127.0.0.1 it is the MQTT relay (MQTT 3.1.1 over WebSocket, QoS 0) and the computer
// at once. It speaks the encrypted WireFrame protocol of client.RemoteBackend / client.Relay and answers each Command
// with this project's own Engine, after PhoneGate. The computer's built-in browser (the desktop program's) is
// BrowserStandIn below: it answers page(url) with the page a test showed at that address, in the shape SocialLinks'
// extraction script returns, and serves the post's pictures and video from 127.0.0.1.
package com.ixratix.jixunying.stubs

import com.ixratix.jixunying.client.Relay
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.engine.HostBrowser
import com.ixratix.jixunying.engine.HostChatParts
import com.ixratix.jixunying.engine.PhoneSlim
import com.ixratix.jixunying.engine.RemoteDevice
import com.ixratix.jixunying.engine.SocialLinks
import com.ixratix.jixunying.engine.code.PhoneGate
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.HostFeatures
import com.ixratix.jixunying.model.PairReply
import com.ixratix.jixunying.model.PairRequest
import com.ixratix.jixunying.model.PairingCode
import com.ixratix.jixunying.model.WireFrame
import com.ixratix.jixunying.model.appJson
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The computer [engine] as seen by a phone: pair with [pairingCode], then Commands go to the engine. */
class HostStandIn(private val engine: Engine, private val hostName: String = "测试电脑") : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val hostId: String = UUID.randomUUID().toString().take(12)
    private val secret = Relay.newSecret()
    /** Paired phones: deviceId → key. */
    val devices = ConcurrentHashMap<String, String>()
    /** Topic → the link that subscribed to it. */
    private val subs = ConcurrentHashMap<String, Link>()
    /** Per phone: the job that pushes the engine's state and events to it. */
    private val pushes = ConcurrentHashMap<String, Job>()
    val broker: String get() = "ws://127.0.0.1:${server.localPort}/mqtt"
    /** The computer's built-in browser, which reads platform links for the phone (Command.HostPage). */
    val browser = BrowserStandIn().also { engine.hostBrowser = it }

    /** What the computer shows as its pairing code (QR / text). */
    fun pairingCode(): String = PairingCode(hostId, secret, hostName, listOf(broker)).encode()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
            }
        }
    }

    private fun hostState(s: AppState) = s.copy(features = HostFeatures.ALL, appVersion = engine.updater.current)

    /** Sends [f] to phone [device], sealed with its key, to whoever subscribed its topic. */
    private fun toPhone(device: String, f: WireFrame) {
        val key = devices[device] ?: return
        val topic = Relay.deviceTopic(hostId, device)
        subs[topic]?.send(2, Relay.publish(topic, Relay.seal(key, appJson.encodeToString(WireFrame.serializer(), f).toByteArray())))
    }

    private fun serve(s: Socket) {
        val inp = s.getInputStream().buffered()
        val out = s.getOutputStream()
        val head = generateSequence { line(inp).takeIf { it.isNotEmpty() } }.toList()
        val key = head.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: mqtt\r\n\r\n").toByteArray())
        out.flush()
        val link = Link(out)
        try {
            while (true) {
                val p = read(inp, link) ?: break
                when (Relay.type(p)) {
                    1 -> link.send(2, byteArrayOf(0x20, 2, 0, 0))                       // CONNECT → CONNACK
                    8 -> {                                                               // SUBSCRIBE → SUBACK
                        val i = Relay.bodyStart(p)
                        val len = ((p[i + 2].toInt() and 0xff) shl 8) or (p[i + 3].toInt() and 0xff)
                        subs[String(p, i + 4, len)] = link
                        link.send(2, byteArrayOf(0x90.toByte(), 3, p[i], p[i + 1], 0))
                    }
                    12 -> link.send(2, byteArrayOf(0xD0.toByte(), 0))                   // PINGREQ → PINGRESP
                    3 -> Relay.parsePublish(p)?.let { (topic, box) -> fromPhone(topic, box) }
                    14 -> break                                                          // DISCONNECT
                }
            }
        } finally {
            subs.values.removeAll { it === link }
        }
    }

    private fun fromPhone(topic: String, box: ByteArray) {
        val parts = topic.split('/')
        if (parts.size != 4 || parts[0] != "jxy" || parts[1] != hostId) return
        val device = parts[3]
        if (parts[2] == "pair") {
            val req = Relay.open(secret, box)?.let { appJson.decodeFromString(PairRequest.serializer(), it.decodeToString()) } ?: return
            devices[device] = req.deviceKey
            val t = Relay.deviceTopic(hostId, device)
            subs[t]?.send(2, Relay.publish(t, Relay.seal(req.deviceKey,
                appJson.encodeToString(PairReply.serializer(), PairReply(true, hostName)).toByteArray())))
            return
        }
        if (parts[2] != "h") return
        val text = devices[device]?.let { Relay.open(it, box) }?.decodeToString() ?: return
        when (val f = appJson.decodeFromString(WireFrame.serializer(), text)) {
            is WireFrame.Hello -> {
                toPhone(device, WireFrame.Hello(hostName, caps = HostFeatures.ALL))
                if (f.wantState) pushes.put(device, scope.launch {
                    launch { engine.events.collect { toPhone(device, WireFrame.Evt(PhoneSlim.event(it))) } }
                    engine.states.collect { toPhone(device, WireFrame.Evt(Event.State(hostState(it)))) }
                })?.cancel()
            }
            is WireFrame.Req -> scope.launch(RemoteDevice(device) + Engine.PhoneTurn()) {
                val v = PhoneGate.check(f.command, engine.state)
                val r = v.refusal ?: withContext(HostChatParts { c, r -> toPhone(device, WireFrame.Part(f.reqId, c, r)) }) {
                    engine.handle(v.command)
                }
                toPhone(device, WireFrame.Res(f.reqId, r))
            }
            else -> Unit
        }
    }

    /** One line of the HTTP upgrade request, without its CRLF. */
    private fun line(inp: InputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0 || c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    /** The next WebSocket message (fragments joined), here one MQTT packet; answers pings; null at close. */
    private fun read(inp: InputStream, link: Link): ByteArray? {
        val msg = ByteArrayOutputStream()
        while (true) {
            val b0 = inp.read(); if (b0 < 0) return null
            val b1 = inp.read()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = ((inp.read() shl 8) or inp.read()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or inp.read().toLong() } }
            val mask = if (b1 and 0x80 != 0) inp.readNBytes(4) else null
            val data = inp.readNBytes(len.toInt())
            if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0f) {
                8 -> { link.send(8, data); return null }
                9 -> link.send(10, data)
                0, 1, 2 -> { msg.write(data); if (b0 and 0x80 != 0) return msg.toByteArray() }
            }
        }
    }

    /** The relay's end of one WebSocket; writes from several threads go out whole. */
    private class Link(private val out: OutputStream) {
        fun send(op: Int, data: ByteArray) = synchronized(this) {
            runCatching {
                out.write(0x80 or op)
                when {
                    data.size < 126 -> out.write(data.size)
                    data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xff) }
                    else -> { out.write(127); for (i in 7 downTo 0) out.write(((data.size.toLong() shr (8 * i)) and 0xff).toInt()) }
                }
                out.write(data); out.flush()
            }
        }
    }

    override fun close() {
        scope.cancel()
        server.close()
        browser.close()
    }
}

/** The computer's built-in browser: the pages a test [show]s, each post's pictures and video served from 127.0.0.1. */
class BrowserStandIn : HostBrowser, AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val pages = ConcurrentHashMap<String, JsonObject>()
    override val online = true

    init {
        server.createContext("/") { ex ->
            val b = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> b?.let { out.write(it) } }
        }
        server.start()
    }

    private fun serve(bytes: ByteArray, ext: String): String =
        "/${files.size + 1}.$ext".also { files[it] = bytes }.let { "http://127.0.0.1:${server.address.port}$it" }

    /**
     * Shows a post at [url] with [title] and [text]. A 小红书 page carries the post in its note (its __INITIAL_STATE__),
     * with the pictures and the video; elsewhere the pictures are the page's post images and the video a <video>.
     */
    fun show(url: String, title: String, text: String, pictures: List<ByteArray> = emptyList(), video: ByteArray? = null) {
        val pics = pictures.map { serve(it, "jpg") }
        val vid = video?.let { serve(it, "mp4") }
        val note = SocialLinks.platformOf(url)?.id == "xhs"
        pages[url] = buildJsonObject {
            put("url", url); put("title", title); put("desc", ""); put("text", text)
            putJsonArray("videos") { vid?.let { add(it) } }
            putJsonArray("images") { pics.forEach { add(it) } }
            putJsonArray("postImages") { if (!note) pics.forEach { add(it) } }
            if (note) putJsonObject("note") {
                put("title", title); put("desc", text)
                putJsonArray("images") { pics.forEach { add(it) } }
                put("video", vid.orEmpty())
            }
        }
    }

    override suspend fun page(url: String): JsonObject = pages[url] ?: error("浏览器打不开 $url")

    override suspend fun listen(url: String, media: String): CommandResult = throw UnsupportedOperationException("浏览器替身只读页面")

    override fun close() = server.stop(0)
}
