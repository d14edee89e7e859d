package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.appJson
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * 引擎的家当落在 [root] 下，全是 JSON 文件：state.json（整份状态）、conv/ID.json（一个对话的消息）、
 * memo/ID.json（对话梗概）、files/ID（附件原物，ID.txt 抽出的文字，ID.json 附件信息）、log.txt。
 */
class Storage(val root: File) {
    /** 一段对话压缩后的梗概：[summary] 概括到 [upToTime] 为止的消息。 */
    @Serializable
    data class Memo(val summary: String = "", val upToTime: Long = 0L)

    private fun file(path: String) = File(root, path).also { it.parentFile?.mkdirs() }

    fun <T> read(path: String, ser: KSerializer<T>): T? =
        file(path).takeIf { it.isFile }?.let { f -> runCatching { appJson.decodeFromString(ser, f.readText()) }.getOrNull() }

    /** 先写临时文件再改名，写到一半断电也不会坏掉原来那份。 */
    @Synchronized
    fun <T> write(path: String, ser: KSerializer<T>, value: T) {
        val f = file(path)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(appJson.encodeToString(ser, value))
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    fun loadState(): AppState? = read("state.json", AppState.serializer())
    fun saveState(s: AppState) = write("state.json", AppState.serializer(), s)

    fun loadMessages(convId: String): List<Message> = read("conv/$convId.json", ListSerializer(Message.serializer())) ?: emptyList()
    fun saveMessages(convId: String, list: List<Message>) = write("conv/$convId.json", ListSerializer(Message.serializer()), list)
    fun deleteMessages(convId: String) { file("conv/$convId.json").delete(); file("memo/$convId.json").delete() }

    fun loadMemo(convId: String): Memo = read("memo/$convId.json", Memo.serializer()) ?: Memo()
    fun saveMemo(convId: String, m: Memo) = write("memo/$convId.json", Memo.serializer(), m)

    fun putFile(a: Attachment, bytes: ByteArray, text: String?) {
        file("files/${a.id}").writeBytes(bytes)
        if (text != null) file("files/${a.id}.txt").writeText(text)
        write("files/${a.id}.json", Attachment.serializer(), a)
    }
    fun fileBytes(id: String): ByteArray = file("files/$id").readBytes()
    fun fileText(id: String): String? = file("files/$id.txt").takeIf { it.isFile }?.readText()
    fun fileMeta(id: String): Attachment? = read("files/$id.json", Attachment.serializer())

    /** 日志一行一条，超过 2MB 时留后一半。 */
    @Synchronized
    fun log(tag: String, text: String) {
        val f = file("log.txt")
        f.appendText("${java.time.LocalDateTime.now().withNano(0)} $tag $text\n")
        if (f.length() > 2_000_000) f.writeText(f.readText().takeLast(1_000_000))
    }
    fun readLog(): String = file("log.txt").takeIf { it.isFile }?.readText().orEmpty()
}
