package com.ixratix.jixunying.engine

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本机视频抽帧：在片长里均匀取 [count] 帧（避开首尾），长边缩到 [maxSide] 以内，各编成 JPEG。
 * 返回 (各帧, 片长秒)；读不出片长时按 0 算，只取开头一帧。
 */
internal suspend fun localVideoFrames(file: File, count: Int, maxSide: Int): Pair<List<ByteArray>, Double> =
    withContext(Dispatchers.IO) {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(file.absolutePath)
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val times = if (ms <= 0) listOf(0L) else (0 until count).map { ms * 1000 * (2 * it + 1) / (2 * count) }
            val frames = times.mapNotNull { us ->
                val f = r.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return@mapNotNull null
                val s = maxSide.toDouble() / maxOf(f.width, f.height)
                val b = if (s < 1) Bitmap.createScaledBitmap(f, (f.width * s).toInt().coerceAtLeast(1), (f.height * s).toInt().coerceAtLeast(1), true) else f
                ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            }
            frames to ms / 1000.0
        } finally {
            runCatching { r.release() }
        }
    }

/**
 * 本机视频的声音：解出音轨，混成单声道 16 位 WAV，最多取前 [maxSec] 秒。
 * 返回 (WAV, 取到的秒数)；没有音轨或解不出时给 null。
 */
internal suspend fun localVideoAudio(file: File, maxSec: Int): Pair<ByteArray, Double>? = withContext(Dispatchers.IO) {
    val ex = MediaExtractor()
    var codec: MediaCodec? = null
    try {
        ex.setDataSource(file.absolutePath)
        val track = (0 until ex.trackCount).firstOrNull {
            ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return@withContext null
        val fmt = ex.getTrackFormat(track)
        ex.selectTrack(track)
        val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).also { codec = it }
        dec.configure(fmt, null, null, 0)
        dec.start()
        var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val pcm = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val i = dec.dequeueInputBuffer(10_000)
                if (i >= 0) {
                    val n = ex.readSampleData(dec.getInputBuffer(i)!!, 0)
                    if (n < 0 || ex.sampleTime > maxSec * 1_000_000L) {
                        dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true
                    } else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                }
            }
            val o = dec.dequeueOutputBuffer(info, 10_000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                rate = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channels = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else if (o >= 0) {
                val buf = dec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN)
                buf.position(info.offset); buf.limit(info.offset + info.size)
                val frame = ByteArray(2)
                while (buf.remaining() >= 2 * channels) {
                    var sum = 0
                    repeat(channels) { sum += buf.short }
                    val v = (sum / channels).toShort()
                    frame[0] = v.toByte(); frame[1] = (v.toInt() shr 8).toByte()
                    pcm.write(frame)
                }
                dec.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        val data = pcm.toByteArray().let { it.copyOf(minOf(it.size, maxSec * rate * 2)) }
        if (data.isEmpty()) return@withContext null
        wav(data, rate) to data.size / (2.0 * rate)
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { codec?.stop(); codec?.release() }
        runCatching { ex.release() }
    }
}

/** 单声道 16 位 PCM 包成 WAV。 */
private fun wav(pcm: ByteArray, rate: Int): ByteArray {
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
    h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    h.put("data".toByteArray()).putInt(pcm.size)
    return h.array() + pcm
}
