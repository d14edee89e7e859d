/*
 * Reassembles a file that arrives as base64 chunks under an upload id into one buffer sized to the
 * declared total. `write` stores each chunk and reports how many distinct bytes are covered.
 * `take` removes the buffer and hands it over only once that count equals the total. `markDone`
 * and `doneFor` remember the finished attachment for each id. Every public method locks the
 * instance, and `write` first drops entries idle longer than `KEEP_MS` from both maps.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import java.util.Base64

class PartialUploads(private val now: () -> Long = System::currentTimeMillis) {
    /**
     * `parts` maps each chunk's offset to its length, so resending a chunk at the same offset
     * replaces its entry instead of adding one. `touched` is the last write time, which `sweep`
     * compares against.
     */
    private class Pending(val buf: ByteArray, val parts: HashMap<Long, Int> = HashMap(), var touched: Long)

    private val pending = HashMap<String, Pending>()
    private val done = HashMap<String, Pair<Attachment, Long>>()

    // 这个 id 的上传已经组装完成并登记过？是的话直接回登记的附件。
    @Synchronized fun doneFor(id: String): Attachment? = done[id]?.first

    @Synchronized fun markDone(id: String, att: Attachment) { done[id] = att to now() }

    // 一段数据落进暂存。回 null 表示这段本身不合法（坏 id / 坏 base64 / 越界 / 总大小不一致）；
    // 否则回已收到了多少字节，由客户端判断收齐还是还发着。
    @Synchronized fun write(id: String, total: Long, offset: Long, base64: String): Long? {
        sweep()
        if (id.isBlank() || id.length > 64 || total <= 0 || total > MAX) return null
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull() ?: return null
        // The chunk must fit inside the buffer. For example, with total 10, a 4-byte chunk at
        // offset 8 ends at 12 and is rejected.
        if (offset < 0 || offset + bytes.size > total) return null
        // The first chunk for an id allocates the whole buffer. Because total is at most `MAX`,
        // `toInt` cannot overflow.
        val e = pending.getOrPut(id) { Pending(ByteArray(total.toInt()), touched = now()) }
        if (e.buf.size.toLong() != total) return null  // 同 id 却说总大小变了，不是同一个文件
        bytes.copyInto(e.buf, offset.toInt())
        e.parts[offset] = bytes.size
        e.touched = now()
        return received(e)
    }

    // 全收齐了就取出。重复片段靠按 offset 记录、收齐判定只数不重叠覆盖的字节，不会被重传骗过。
    @Synchronized fun take(id: String, total: Long): ByteArray? {
        val e = pending[id] ?: return null
        if (e.buf.size.toLong() != total || received(e) != total) return null
        pending.remove(id)
        return e.buf
    }

    // 不重叠覆盖的字节数。只数重复字节会让"一半+一半重传"看着像齐了、实则中间是零。
    private fun received(p: Pending): Long {
        // Walks the chunks in offset order, counting only bytes past `covered`. With chunks (0,5),
        // (3,5) and (8,2), it counts 5, then 8-5=3, then 2, giving 10.
        var got = 0L; var covered = 0L
        for ((off, len) in p.parts.entries.sortedBy { it.key }) {
            val end = off + len
            val from = maxOf(off, covered)
            if (end > from) { got += end - from; covered = end }
        }
        return got
    }

    private fun sweep() {
        // Anything last touched before now minus `KEEP_MS` is dropped, whether it is pending or
        // done.
        val cutoff = now() - KEEP_MS
        pending.entries.removeIf { it.value.touched < cutoff }
        done.entries.removeIf { it.value.second < cutoff }
    }

    companion object {
        const val MAX = 50L * 1024 * 1024
        const val KEEP_MS = 30L * 60 * 1000
    }
}
