package com.ixratix.jixunying.engine

import org.jitsi.impl.neomedia.codec.audio.silk.WeixinSilk

/** 语音消息处理——微信语音条是 silk 格式，这里负责识别并转成 WAV。 */
object WeixinVoice {
    /**
     * Also drives seconds(): 24000 × 2 bytes = 48000 bytes per second of mono 16-bit audio.
     */
    const val SAMPLE_RATE = 24000

    fun isSilk(raw: ByteArray): Boolean = WeixinSilk.isSilk(raw)

    /** SILK 原始字节 → WAV（24 kHz / 单声道 / 16-bit）；解码失败或为空时返回 null */
    fun silkToWav(raw: ByteArray): ByteArray? {
        val pcm = WeixinSilk.decode(raw, SAMPLE_RATE) ?: return null
        // Empty PCM yields null, never a header-only WAV.
        if (pcm.isEmpty()) return null
        return SpeechText.wavOf(SAMPLE_RATE, 1, 16, pcm)
    }

    /** WAV（裸，44 字节头）→ 秒数，下限 1 */
    fun seconds(wav: ByteArray): Int = ((wav.size - 44) / (SAMPLE_RATE * 2)).coerceAtLeast(1)
}
