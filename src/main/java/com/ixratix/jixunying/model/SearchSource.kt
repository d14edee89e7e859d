package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 联网搜索的一条来源。 */
@Serializable
data class SearchSource(
    val title: String,
    val url: String,
    val snippet: String = "",
)
