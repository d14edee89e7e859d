package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** AI 一条回复里写下的立场：哪个议题、选了哪项、理由。 */
@Serializable
data class JixunWrite(
    val topicId: String,
    val option: String,
    val why: String = "",
)
