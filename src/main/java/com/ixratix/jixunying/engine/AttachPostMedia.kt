/*
 * Downloads a social post's pictures and video and attaches them to a user's message, then digests
 * any video among them. A file-level mutex runs one call at a time, so two calls for the same
 * message cannot both pass the already-attached check and attach the media twice.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Message
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

private val attaching = Mutex()

/**
 * 平台作品 [url] 的整套配图和视频挂到用户这句 [m] 上，像用户自己附上的一样：配图给能看图的模型看，视频先消化。
 * 挂过的（重答、群聊里别的成员）不再下。
 */
internal suspend fun Engine.attachPostMedia(m: Message, url: String, page: JsonObject): Unit = attaching.withLock {
    val now = snapshot(m.conversationId).firstOrNull { it.id == m.id } ?: return
    // Every attachment made here carries the post url in note, so a single match means this post
    // was already attached.
    if (now.attachments.any { it.note == url }) return
    val p = SocialLinks.platformOf(url) ?: return
    val pictures = fetchPostImages(SocialLinks.postImages(page), Semaphore(4), url)
        .mapIndexedNotNull { i, b -> upload(b, "${p.name}配图${i + 1}.jpg", "image/jpeg")?.copy(note = url) }
    val video = SocialLinks.videoOf(page)?.let { downloadPostVideo(it, url) }?.let { b ->
        Attachment(newId(), "${p.name}视频.mp4", "video/mp4", b.size.toLong(), AttachmentKind.DOCUMENT, note = url).also { storage.putFile(it, b, null) }
    }
    val files = pictures + listOfNotNull(video)
    if (files.isNotEmpty()) digestVideosIn(updateMessage(m.conversationId, m.id) { it.copy(attachments = it.attachments + files) })
}
