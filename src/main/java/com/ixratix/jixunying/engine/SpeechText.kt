/*
 * Prepares reply text for speech synthesis and handles PCM wav bytes. On the text side, clean
 * strips markup, sentences breaks text at sentence-ending punctuation, and split packs those
 * sentences into chunks no longer than a limit such as limitOf gives. On the audio side, parseWav
 * walks the RIFF chunks into a Wav value. isSilent, secondsOf, joinWav and splitWav all work from
 * that value, and wavOf rebuilds a plain 44-byte header around the PCM data.
 */
package com.ixratix.jixunying.engine

import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * 朗读前的文本处理（清理、分句、分块），以及 wav 的解析、拼接、切分工具。
 */
object SpeechText {

    const val FIRST = 60
    const val PART = 300

    /** isSilent 的静音峰值门限：16 位采样的绝对值到这个数就算有声 */
    const val SILENT_PEAK = 400

    /** 各平台单次合成的字数上限：qwen 600 / zhipu 1024 / minimax 3000，其余 1000 */
    fun limitOf(platform: String): Int = when (platform) {
        "qwen" -> 600
        "zhipu" -> 1024
        "minimax" -> 3000
        else -> 1000
    }

    /** 抹掉会被一字不漏念出来的噪音（分隔线、<think>、markdown 符号） */
    fun clean(text: String): String {
        var s = text
        // Closed think blocks go first, non-greedy, so the next rule only removes a think tag left
        // open to the end of the text; in the reverse order it would also delete the text after a
        // closed block.
        s = s.replace(Regex("(?s)<think>.*?</think>"), " ")
        s = s.replace(Regex("(?s)<think>.*"), " ")
        s = s.replace(Regex("(?s)```.*?```"), " 这里有一段代码。 ")
        // This catches a lone fence line that the paired rule above could not match.
        s = s.replace(Regex("(?m)^\\s*```.*$"), " 这里有一段代码。 ")
        // Images are handled before links, because the link pattern would otherwise match the
        // bracket part and leave a stray "!".
        s = s.replace(Regex("!\\[([^\\]]*)\\]\\(([^)]*)\\)"), "$1")
        s = s.replace(Regex("\\[([^\\]]*)\\]\\(([^)]*)\\)"), "$1")
        // Bold runs before single-star italics so that "**" is not read as two italic markers.
        s = s.replace(Regex("\\*\\*(.+?)\\*\\*"), "$1")
        s = s.replace(Regex("__(.+?)__"), "$1")
        s = s.replace(Regex("~~(.+?)~~"), "$1")
        s = s.replace(Regex("(?s)\\*([^*\\n]+)\\*"), "$1").replace("`", "")
        s = s.replace(Regex("(?m)^\\s{0,3}#{1,6}\\s*"), "")
        s = s.replace(Regex("(?m)^\\s{0,3}>\\s?"), "")
        s = s.replace(Regex("(?m)^\\s{0,3}[-*+]\\s+"), "")
        s = s.replace(Regex("(?m)^\\s{0,3}\\d+[.)]\\s+"), "")
        s = s.replace(Regex("(?m)^\\s{0,3}\\d+、\\s*"), "")
        // Lines made only of pipes, colons, dashes, stars or underscores, such as rules and table
        // separators, become empty.
        s = s.replace(Regex("(?m)^[\\s|:_*\\-]+$"), "")
        s = s.replace(Regex("\\n{3,}"), "\n\n")
        return s.trim()
    }

    /** 认出每句话（按句号/感叹号/问号/分号/换行算，连同标点） */
    fun sentences(text: String): List<String> {
        val out = mutableListOf<String>()
        val buf = StringBuilder()
        // Whitespace-only pieces are dropped, so blank lines add no entry.
        fun flush() { val t = buf.toString().trim(); if (t.isNotEmpty()) out.add(t); buf.clear() }
        for (ch in text) {
            buf.append(ch)
            // Full-width and ASCII marks both end a sentence, but "." does not, so a number like
            // 3.14 stays whole.
            if (ch == '\n' || ch == '\u3002' || ch == '\uFF01' || ch == '\uFF1F' || ch == '\uFF1B'
                || ch == '!' || ch == '?' || ch == ';') flush()
        }
        flush()
        return out
    }

    /**
     * 按句攒成块，每块不超过 limit（至少 50）；单句超长才硬切。
     * firstSoft：第一块的软上限，超过就在句边界切开。
     */
    fun split(text: String, limit: Int, firstSoft: Int = 0): List<String> {
        // Limits below 50 are raised to 50.
        val lim = max(limit, 50)
        val chunks = mutableListOf<String>()
        val cur = StringBuilder()
        fun flush() { val c = cur.toString().trim(); if (c.isNotEmpty()) chunks.add(c); cur.clear() }
        for (sentence in sentences(text)) {
            var s = sentence
            // The soft limit applies only until the first chunk has been emitted.
            val soft = if (chunks.isEmpty()) firstSoft else 0
            // Example: with lim 300, a buffer of 280 and a 40-character sentence, 320 > 300, so
            // the buffer is emitted and the sentence starts a new chunk.
            if (cur.isNotBlank() && cur.length + s.length > lim) flush()
            else if (soft > 0 && cur.isNotBlank() && cur.length + s.length > soft) flush()
            while (s.isNotEmpty()) {
                val room = lim - cur.length
                if (s.length <= room) { cur.append(s); break }
                if (room <= 0) { flush(); continue }
                // Hard cut: starting empty with lim 300, a 700-character sentence becomes pieces
                // of 300, 300 and 100. The trimStart call can shorten later pieces.
                val cut = safeCut(s, room)
                cur.append(s.substring(0, cut)); flush()
                s = s.substring(cut).trimStart()
            }
        }
        flush()
        return chunks
    }

    /** 不切断 surrogate pair（emoji / 罕用字），把游标往回退一格 */
    private fun safeCut(s: String, at: Int): Int {
        // The cut steps back one place so a high surrogate stays with its low half.
        if (at > 0 && at < s.length && s[at - 1].isHighSurrogate()) return at - 1
        return at
    }

    // ── WAV 工具（拼接 / 切分 / 查静音） ──
    // 把一段录音当 PCM wav 拆开，好算时长、扫静音峰值。

    class Wav(val sampleRate: Int, val channels: Int, val bits: Int, val data: ByteArray) {
        /**
         * Example: 16000 Hz, one channel and 16 bits give 32000 bytes per second.
         */
        val bytesPerSecond: Int get() = sampleRate * channels * (bits / 8)
        val seconds: Double get() = if (bytesPerSecond <= 0) 0.0 else data.size.toDouble() / bytesPerSecond
    }

    /** WAV 头扫 RIFF 块，拆出 fmt / data（接得上带额外块的 wav） */
    fun parseWav(bytes: ByteArray): Wav? {
        // 44 bytes is the size of the smallest canonical header.
        if (bytes.size < 44) return null
        if (ascii(bytes, 0, 4) != "RIFF" || ascii(bytes, 8, 4) != "WAVE") return null
        var p = 12
        var sampleRate = 0; var channels = 0; var bits = 0; var data: ByteArray? = null
        while (p + 8 <= bytes.size) {
            val id = ascii(bytes, p, 4)
            // A size of 2^31 or more reads as negative, and the loop then stops at the size check
            // below.
            val size = leInt(bytes, p + 4)
            val body = p + 8
            if (id == "fmt ") {
                // The fmt body must hold at least 16 bytes: channels at +2, sample rate at +4 and
                // bits at +14.
                if (body + 16 > bytes.size) return null
                channels = leShort(bytes, body + 2); sampleRate = leInt(bytes, body + 4); bits = leShort(bytes, body + 14)
            } else if (id == "data") {
                // The length is clamped to the bytes actually present, so a truncated file or an
                // oversized data size still yields the samples that exist.
                val len = min(size, bytes.size - body).coerceAtLeast(0)
                data = bytes.copyOfRange(body, body + len)
                break
            }
            if (size <= 0) break
            // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
            p = body + size + (size and 1)
        }
        val d = data ?: return null
        // If no fmt chunk was seen, these fields stay zero and the result is null.
        if (sampleRate <= 0 || channels <= 0 || bits <= 0) return null
        return Wav(sampleRate, channels, bits, d)
    }

    private fun ascii(b: ByteArray, o: Int, n: Int) = String(b, o, n, Charsets.US_ASCII)
    private fun leInt(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)
    private fun leShort(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    /** 看一段是不是压根没声音——逐个 16 位采样取绝对值的峰值，到不了 400 就算静 */
    fun isSilent(w: Wav): Boolean {
        // Only 16-bit audio is scanned; any other depth counts as not silent. Interleaved channels
        // are all checked.
        if (w.bits != 16 || w.data.size < 2) return false
        var i = 0; var maxSample = 0
        while (i + 1 < w.data.size) {
            var s = (w.data[i].toInt() and 0xff) or (w.data[i + 1].toInt() shl 8)
            // The sign is restored through toShort before taking the absolute value; -32768
            // becomes 32768.
            val v = s.toShort().toInt(); if (-v > v) s = -v else s = v
            if (s > maxSample) maxSample = s
            // The scan stops at the first loud sample.
            if (maxSample >= SILENT_PEAK) return false
            i += 2
        }
        return true
    }

    /** 一段 wav 朗读的时长（秒）；解不出 wav 头就是 null */
    fun secondsOf(bytes: ByteArray): Double? = parseWav(bytes)?.seconds

    /** 把一串 wav 按序拼成一段；有解不出的或格式不一致就是 null */
    fun joinWav(parts: List<ByteArray>): ByteArray? {
        val ws = ArrayList<Wav>(parts.size)
        // One unparseable part makes the whole join null.
        for (p in parts) ws.add(parseWav(p) ?: return null)
        val first = ws.firstOrNull() ?: return null
        if (ws.any { it.sampleRate != first.sampleRate || it.channels != first.channels || it.bits != first.bits }) return null
        val out = ByteArrayOutputStream()
        for (w in ws) out.write(w.data)
        // The output gets a fresh header, so any extra chunks in the inputs are dropped.
        return wavOf(first.sampleRate, first.channels, first.bits, out.toByteArray())
    }

    /** 把 PCM 数据包回一个 44 字节头的标准 wav */
    fun wavOf(w: Wav): ByteArray = wavOf(w.sampleRate, w.channels, w.bits, w.data)
    fun wavOf(sampleRate: Int, channels: Int, bits: Int, data: ByteArray): ByteArray {
        val blockAlign = channels * (bits / 8)
        val out = ByteArray(44 + data.size)
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        writeAscii(out, 0, "RIFF"); writeInt(out, 4, 36 + data.size); writeAscii(out, 8, "WAVE")
        writeAscii(out, 12, "fmt "); writeInt(out, 16, 16)
        // Format tag 1 marks uncompressed PCM.
        writeShort(out, 20, 1); writeShort(out, 22, channels); writeInt(out, 24, sampleRate)
        writeInt(out, 28, sampleRate * blockAlign); writeShort(out, 32, blockAlign); writeShort(out, 34, bits)
        writeAscii(out, 36, "data"); writeInt(out, 40, data.size)
        data.copyInto(out, 44)
        return out
    }

    private fun writeAscii(b: ByteArray, o: Int, s: String) { s.toByteArray(Charsets.US_ASCII).copyInto(b, o) }
    private fun writeInt(b: ByteArray, o: Int, v: Int) {
        b[o] = (v and 0xff).toByte(); b[o + 1] = ((v shr 8) and 0xff).toByte()
        b[o + 2] = ((v shr 16) and 0xff).toByte(); b[o + 3] = ((v shr 24) and 0xff).toByte()
    }
    private fun writeShort(b: ByteArray, o: Int, v: Int) { b[o] = (v and 0xff).toByte(); b[o + 1] = ((v shr 8) and 0xff).toByte() }

    class WavPart(val bytes: ByteArray, val seconds: Double)

    /** 把一段 wav 按每块秒数上限切开，每块补好头 */
    fun splitWav(bytes: ByteArray, maxSeconds: Double): List<WavPart> {
        /**
         * error throws IllegalStateException with the message.
         */
        val w = parseWav(bytes) ?: error("这段录音不是能认出来的 wav（16 位 PCM），发不了")
        val blockAlign = w.channels * (w.bits / 8)
        if (w.bytesPerSecond <= 0 || blockAlign <= 0) error("这段录音的格式认不出来（采样率 / 声道 / 位深不全），发不了")
        /**
         * Example: at 32000 bytes per second, 2.5 seconds and blockAlign 2, each part gets 80000
         * bytes. The size is rounded down to whole frames so no sample is split.
         */
        val per = ((w.bytesPerSecond * maxSeconds).toInt() / blockAlign) * blockAlign
        /**
         * If the audio already fits, or a part would be smaller than one frame, the original bytes
         * come back untouched as one part.
         */
        if (per < blockAlign || w.data.size <= per) return listOf(WavPart(bytes, w.seconds))
        val parts = mutableListOf<WavPart>(); var off = 0
        while (off < w.data.size) {
            val end = min(off + per, w.data.size)
            val chunk = w.data.copyOfRange(off, end)
            parts.add(WavPart(wavOf(w.sampleRate, w.channels, w.bits, chunk), chunk.size.toDouble() / w.bytesPerSecond))
            off = end
        }
        return parts
    }
}
