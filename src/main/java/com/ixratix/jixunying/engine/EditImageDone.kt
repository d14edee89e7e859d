/*
 * Decodes the source bytes, runs the edit steps through PhotoEdit.runAll and encodes the result.
 * Images named in steps are looked up through the conversation's attachments and storage, and the
 * lookup gives null when either step fails. Output over 6,000,000 bytes is encoded again.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment

import kotlinx.serialization.json.JsonObject

internal suspend fun editImageDone(
    bytes: ByteArray, sourceName: String, steps: List<JsonObject>,
    engine: Engine, convId: String, msgId: String,
): Triple<Triple<Pixels, PhotoEdit.Outcome, ByteArray>, Boolean, PhotoEdit.Diff> {
    val source = PhotoEdit.load(bytes) ?: throw PhotoEdit.Problem(
        "这张图读不了（${sourceName}，格式不支持或者文件坏了）。")
    val resolve: (String) -> Pixels? = { f ->
        val attachment: Attachment? = engine.convImage(convId, f)
        attachment?.let { engine.storage.fileBytes(it.id) }?.let { PhotoEdit.load(it) }
    }
    val out = PhotoEdit.runAll(source, steps, resolve) { req -> engine.redrawFor(msgId, req) }
    var png = encodePixels(out.out)
    var defaultEncoding = true
    // 默认编码太大时改用质量 95 重新编码
    if (png.size > 6_000_000) {
        png = encodePixels(out.out, 95)
        defaultEncoding = false
    }
    // The Boolean is true only when the first encoding was kept.
    return Triple(Triple(source, out, png), defaultEncoding, PhotoEdit.diff(source, out.out))
}
