package com.ixratix.jixunying.client

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 中转：手机和电脑都连同一台 MQTT 中转服务器（WebSocket 上的 MQTT 3.1.1，QoS 0），按主题互相投递。
 * 中转服务器是公用的，所以内容都加密（AES-GCM）：配对请求用配对码里的密码，之后用这台手机的设备钥匙。
 */
object Relay {
    /** 手机 → 电脑：配对请求。 */
    fun pairTopic(host: String, device: String) = "jxy/$host/pair/$device"
    /** 手机 → 电脑。 */
    fun hostTopic(host: String, device: String) = "jxy/$host/h/$device"
    /** 电脑 → 手机。 */
    fun deviceTopic(host: String, device: String) = "jxy/$host/d/$device"

    private val random = SecureRandom()

    private fun cipher(mode: Int, secret: String, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES"), GCMParameterSpec(128, iv))
    }

    /** 加密：12 字节随机 IV + 密文。 */
    fun seal(secret: String, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also(random::nextBytes)
        return iv + cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(plain)
    }

    /** 解密；钥匙不对或内容被改过时为 null。 */
    fun open(secret: String, box: ByteArray): ByteArray? =
        runCatching { cipher(Cipher.DECRYPT_MODE, secret, box.copyOf(12)).doFinal(box, 12, box.size - 12) }.getOrNull()

    fun newSecret(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ── MQTT 包 ──
    fun type(p: ByteArray): Int = (p[0].toInt() shr 4) and 0x0f

    private fun str(s: String): ByteArray = s.toByteArray().let { byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it }

    fun packet(header: Int, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(header) }
        var n = body.size
        do { var b = n % 128; n /= 128; if (n > 0) b = b or 0x80; out.write(b) } while (n > 0)
        out.write(body)
        return out.toByteArray()
    }

    /** 包头之后正文从哪儿起。 */
    fun bodyStart(p: ByteArray): Int { var i = 1; while (p[i].toInt() and 0x80 != 0) i++; return i + 1 }

    fun connect(clientId: String, keepAliveSec: Int): ByteArray =
        packet(0x10, str("MQTT") + byteArrayOf(4, 2, (keepAliveSec shr 8).toByte(), keepAliveSec.toByte()) + str(clientId))

    fun subscribe(id: Int, topic: String): ByteArray = packet(0x82, byteArrayOf((id shr 8).toByte(), id.toByte()) + str(topic) + byteArrayOf(0))

    fun publish(topic: String, payload: ByteArray): ByteArray = packet(0x30, str(topic) + payload)

    val PING: ByteArray = byteArrayOf(0xC0.toByte(), 0)

    /** PUBLISH 包的（主题，内容）；别的包为 null。 */
    fun parsePublish(p: ByteArray): Pair<String, ByteArray>? {
        if (type(p) != 3) return null
        val i = bodyStart(p)
        val len = ((p[i].toInt() and 0xff) shl 8) or (p[i + 1].toInt() and 0xff)
        // QoS 1 and 2 carry a packet id after the topic.
        val at = i + 2 + len + if ((p[0].toInt() shr 1) and 3 != 0) 2 else 0
        return String(p, i + 2, len) to p.copyOfRange(at, p.size)
    }
}
