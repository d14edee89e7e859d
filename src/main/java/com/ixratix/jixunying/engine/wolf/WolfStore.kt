/*
 * Stores each game record as its own JSON file named by id. save, load and all share one lock, and
 * writes go to a temp file that is then renamed.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfGameRecord
import kotlinx.serialization.json.Json
import java.io.File

/** 狼人杀对局持久化：每局一个 JSON。 */
class WolfStore(private val dir: File) {
    private val json = Json {
        // Extra keys in stored files are ignored, so they still decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    private val lock = Any()

    fun save(r: WolfGameRecord) = synchronized(lock) {
        dir.mkdirs()
        val tmp = File(dir, "${r.id}.json.tmp")
        tmp.writeText(json.encodeToString(WolfGameRecord.serializer(), r), Charsets.UTF_8)
        val out = File(dir, "${r.id}.json")
        // If rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        Unit
    }

    fun load(id: String): WolfGameRecord? = synchronized(lock) {
        // A missing file and an undecodable one both give null.
        val f = File(dir, "$id.json"); if (!f.exists()) null
        else runCatching { json.decodeFromString(WolfGameRecord.serializer(), f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * The ".json" suffix filter skips ".json.tmp" leftovers. Unreadable files are dropped, and a
     * missing directory gives an empty list. Results are sorted newest startedAt first.
     */
    fun all(): List<WolfGameRecord> = synchronized(lock) {
        (dir.listFiles { fl -> fl.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { json.decodeFromString(WolfGameRecord.serializer(), it.readText(Charsets.UTF_8)) }.getOrNull() }
            .sortedByDescending { it.startedAt }
    }
}
