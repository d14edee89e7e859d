package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val kind: AttachmentKind,
    val textChars: Int = 0,
    val note: String = "",
    val generated: Boolean = false,
    /** Saved file path of the attachment. */
    val savedPath: String = "",
    /** Paths of frame images taken from the media. */
    val frames: List<String> = emptyList(),
    /** Duration in whole seconds. */
    val seconds: Int = 0
) {
    /** MIME / extension says it's a video. */
    val isVideo: Boolean
        get() = kind == AttachmentKind.DOCUMENT &&
            (mime.startsWith("video/") || name.substringAfterLast('.', "").lowercase() in VIDEO_EXTS)

    /** A sound-only recording — pure audio, not video. */
    val isAudio: Boolean
        get() = kind == AttachmentKind.DOCUMENT && !isVideo &&
            (mime.startsWith("audio/") || name.substringAfterLast('.', "").lowercase() in AUDIO_EXTS)

    /**
     * Only DOCUMENT attachments can be media, and isAudio excludes video, so at most one of the
     * two holds.
     */
    val isMedia: Boolean get() = isVideo || isAudio

    companion object {
        /**
         * Matched case-insensitively; a name without a dot matches nothing.
         */
        val VIDEO_EXTS = setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")
        /**
         * A 3gp name counts as audio unless its MIME type starts with video/.
         */
        val AUDIO_EXTS = setOf(
            "mp3", "wav", "m4a", "aac", "amr", "3gp", "3gpp",
            "ogg", "opus", "flac", "wma"
        )
    }
}
