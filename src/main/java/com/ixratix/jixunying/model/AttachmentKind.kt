/*
 * Names the three serializable kinds an attachment can have.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Attachment checks only DOCUMENT attachments for video or audio.
 */
@Serializable
enum class AttachmentKind { IMAGE, DOCUMENT, GENERATED_IMAGE }
