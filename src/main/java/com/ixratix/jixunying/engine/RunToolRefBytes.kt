package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment

/** 附件读字节。 */
internal fun Engine.runToolRefBytes(
    att: Attachment,
): ByteArray = storage.fileBytes(att.id)
