/*
 * Stores an uploaded file as an Attachment on the IO dispatcher. The file is checked for size
 * first, then tested as an image, video or audio file, and anything else goes to text extraction.
 * Every stored file gets a fresh id from newId and its bytes go to storage.putFile. Only the last
 * path passes extracted text to storage. A Notice is emitted only when the file is too large or
 * when extraction yields no text.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把一个文件收成一个 [Attachment]：
 *  · 超过 50MB → 提示后返回 null；
 *  · 图片 → 存原物；
 *  · 视频 / 音频 → 存原物，不抽文字；
 *  · 其余 → 抽出纯文本与原物一起存，抽不出时提示原因。
 */
suspend fun Engine.upload(
    bytes: ByteArray, name: String, mime: String,
): Attachment? = withContext(Dispatchers.IO) {
    // The limit is 50 * 1024 * 1024 = 52,428,800 bytes, and a file of exactly that size still
    // passes because the test is strictly greater. On rejection nothing is stored and no id is
    // drawn.
    if (bytes.size > 50 * 1024 * 1024) {
        emit(Event.Notice("「$name」超过 50MB，太大了", error = true))
        return@withContext null
    }
    val id = newId()
    // e is the lowercased text after the last dot, or empty when the name has no dot; for example,
    // "Clip.MP4" gives "mp4".
    val e = name.substringAfterLast('.', "").lowercase()
    when {
        // Branch order matters: the image test runs first, so a file that would also pass the
        // video or audio test is stored as an image.
        DocExtract.isImage(name, mime) -> {
            val a = Attachment(
                id = id, name = name, mime = DocExtract.imageMime(name, mime),
                size = bytes.size.toLong(), kind = AttachmentKind.IMAGE,
            )
            storage.putFile(a, bytes, null)
            return@withContext a
        }
        // Either the mime prefix or the extension is enough; when only the extension matches, the
        // mime is derived from the name.
        mime.startsWith("video/") || e in Attachment.VIDEO_EXTS -> {
            // 视频只存原物，kind 仍记作 DOCUMENT
            val a = Attachment(
                id = id, name = name,
                mime = if (mime.startsWith("video/")) mime else VideoMedia.mimeOf(name),
                size = bytes.size.toLong(), kind = AttachmentKind.DOCUMENT,
            )
            storage.putFile(a, bytes, null)
            return@withContext a
        }
        mime.startsWith("audio/") || e in Attachment.AUDIO_EXTS -> {
            // 音频只存原物；mime 不是 audio/ 时按文件名推断，推不出就用扩展名
            val a = Attachment(
                id = id, name = name,
                mime = if (mime.startsWith("audio/")) mime
                else VideoMedia.mimeOf(name).takeIf { it.startsWith("audio/") } ?: "audio/$e",
                size = bytes.size.toLong(), kind = AttachmentKind.DOCUMENT,
            )
            storage.putFile(a, bytes, null)
            return@withContext a
        }
    }
    // This is reached only when no branch above returned. When the text comes back null, the note
    // is shown to the user.
    val (text, note) = DocExtract.extract(name, bytes)
    // textChars holds the extracted text's length, and is 0 when extraction gave null.
    val a = Attachment(
        id = id, name = name, mime = mime.ifBlank { "application/octet-stream" },
        size = bytes.size.toLong(), kind = AttachmentKind.DOCUMENT,
        textChars = (text?.length ?: 0), note = note,
    )
    storage.putFile(a, bytes, text)
    // The notice comes after storing, so a failed extraction still returns the stored attachment
    // rather than null.
    if (text == null) emit(Event.Notice("「$name」：$note", error = true))
    a
}
