/*
 * Decodes SILK v3 voice data into 16-bit little-endian PCM: magicAt finds where the header starts,
 * then decode walks the length-prefixed packets, feeds each one to a single decoder state and
 * appends all samples to one output stream. isSilk uses the same header check, so data it accepts
 * can still fail to decode and give null.
 */
package org.jitsi.impl.neomedia.codec.audio.silk

import java.io.ByteArrayOutputStream

/**
 * 微信语音条（SILK v3）→ 16 位小端 PCM。放在 libjitsi 的 silk 包里，才叫得动它包内可见的解码入口。
 *
 * 文件格式：可选的一个 0x02 字节，"#!SILK_V3"，然后一帧接一帧：2 字节小端长度 + 数据；长度 0xFFFF 或读到底就结束。
 */
object WeixinSilk {
    private val MAGIC = "#!SILK_V3".toByteArray(Charsets.US_ASCII)

    /** 魔数从第 0 个字节开始，或者（微信的写法）前面多一个 0x02。 */
    fun isSilk(raw: ByteArray): Boolean = magicAt(raw) >= 0

    private fun magicAt(raw: ByteArray): Int {
        // Bounds are checked before comparing bytes, so short or empty input just fails the match.
        fun at(o: Int) = raw.size >= o + MAGIC.size && MAGIC.indices.all { raw[o + it] == MAGIC[it] }
        return when {
            at(0) -> 0
            raw.isNotEmpty() && raw[0] == 2.toByte() && at(1) -> 1
            else -> -1
        }
    }

    /** 解成 rate Hz 单声道 PCM；不是 silk 或解坏了就是 null。 */
    fun decode(raw: ByteArray, rate: Int): ByteArray? {
        val start = magicAt(raw)
        if (start < 0) return null
        return runCatching {
            val state = SKP_Silk_decoder_state()
            val control = SKP_SILK_SDK_DecControlStruct()
            control.API_sampleRate = rate
            // runCatching is inline, so this return leaves decode with null directly.
            if (DecAPI.SKP_Silk_SDK_InitDecoder(state) != 0) return null
            val out = ByteArrayOutputStream()
            // 一包最多 5 帧 × 20 ms
            val pcm = ShortArray(rate / 1000 * 20 * 5)
            var p = start + MAGIC.size
            while (p + 2 <= raw.size) {
                // Two bytes, low first: 0x10 then 0x01 give 272.
                val len = (raw[p].toInt() and 0xff) or ((raw[p + 1].toInt() and 0xff) shl 8)
                p += 2
                // Stops at the end marker, a zero length, or a packet that would run past the
                // data; samples already decoded are kept.
                if (len == 0xffff || len <= 0 || p + len > raw.size) break
                var written = 0
                do {
                    // n carries the room left in pcm into the call and the count written back out,
                    // capped at Short.MAX_VALUE.
                    val n = shortArrayOf(minOf(Short.MAX_VALUE.toInt(), pcm.size - written).toShort())
                    if (DecAPI.SKP_Silk_SDK_Decode(state, control, 0, raw, p, len, pcm, written, n) != 0) return null
                    written += n[0]
                } while (control.moreInternalDecoderFrames != 0 && written < pcm.size)
                for (i in 0 until written) {
                    // Low byte first, as the output format requires.
                    val s = pcm[i].toInt(); out.write(s and 0xff); out.write((s shr 8) and 0xff)
                }
                p += len
            }
            out.toByteArray()
        }.getOrNull()
    }
}
