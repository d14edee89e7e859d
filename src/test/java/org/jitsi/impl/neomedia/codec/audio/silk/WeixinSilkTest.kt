/*
 * Tests WeixinSilk and WeixinVoice on SILK voice files built on the spot with the libjitsi SILK
 * encoder, carrying a 440 Hz tone at 24 kHz. One test checks that files with and without a leading
 * byte 2 are recognised and that other data is rejected or decodes to null. The other decodes one
 * second to PCM, wraps it as WAV, and checks its format, size, length in seconds and that it is
 * not silent.
 */
package org.jitsi.impl.neomedia.codec.audio.silk

import com.ixratix.jixunying.engine.SpeechText
import com.ixratix.jixunying.engine.WeixinVoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** 微信语音条：认出 silk、解成 24 kHz PCM、包成 wav。silk 文件用 libjitsi 的编码器现做（一秒 440 Hz）。 */
class WeixinSilkTest {
    /**
     * Encodes 50 frames of 20 ms per second: 24000 / 50 = 480 samples each, so one second gives 50
     * packets.
     */
    private fun silkFile(seconds: Int, weixinPrefix: Boolean): ByteArray {
        val rate = 24000
        val st = SKP_Silk_encoder_state_FLP()
        val c = SKP_SILK_SDK_EncControlStruct()
        EncAPI.SKP_Silk_SDK_InitEncoder(st, c)
        c.API_sampleRate = rate; c.maxInternalSampleRate = rate; c.packetSize = rate / 50; c.bitRate = 25000; c.complexity = 2
        val f = ByteArrayOutputStream()
        // With weixinPrefix the file starts with one byte 2 before the #!SILK_V3 header.
        if (weixinPrefix) f.write(2)
        f.write("#!SILK_V3".toByteArray())
        val pcm = ShortArray(rate / 50)
        for (k in 0 until seconds * 50) {
            for (i in pcm.indices) pcm[i] = (8000 * sin(2 * PI * 440 * (k * pcm.size + i) / rate)).toInt().toShort()
            // n passes the buffer size of 1250 bytes in and receives the encoded packet's length
            // back.
            val out = ByteArray(1250); val n = shortArrayOf(out.size.toShort())
            assertEquals(0, EncAPI.SKP_Silk_SDK_Encode(st, c, pcm, 0, pcm.size, out, 0, n))
            // Each packet is stored as its length in two bytes, low byte first, then the packet
            // bytes.
            f.write(n[0].toInt() and 0xff); f.write(n[0].toInt() shr 8 and 0xff); f.write(out, 0, n[0].toInt())
        }
        return f.toByteArray()
    }

    @Test fun recognisesSilkWithAndWithoutWeixinByte() {
        assertTrue(WeixinSilk.isSilk(silkFile(1, true)))
        assertTrue(WeixinSilk.isSilk(silkFile(1, false)))
        assertFalse(WeixinSilk.isSilk("RIFF....WAVEfmt ".toByteArray()))
        assertFalse(WeixinSilk.isSilk(byteArrayOf(2, '#'.code.toByte())))
        assertNull(WeixinSilk.decode("not silk at all".toByteArray(), 24000))
    }

    @Test fun decodesToOneSecondOfSoundAndWrapsAsWav() {
        val pcm = WeixinSilk.decode(silkFile(1, true), 24000)
        assertNotNull(pcm)
        // One second of 16-bit mono at 24000 samples a second is 24000 × 2 = 48000 bytes.
        assertEquals(24000 * 2, pcm!!.size)
        val wav = WeixinVoice.silkToWav(silkFile(1, true))!!
        val w = SpeechText.parseWav(wav)!!
        assertEquals(24000, w.sampleRate); assertEquals(1, w.channels); assertEquals(16, w.bits)
        // A 44-byte WAV header plus those 48000 bytes of PCM.
        assertEquals(44 + 48000, wav.size)
        assertEquals(1, WeixinVoice.seconds(wav))
        assertFalse("解出来应当有声音", SpeechText.isSilent(w))
    }
}
