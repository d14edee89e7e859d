package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** ChatGPT 网页版账号状态。 */
@Serializable
data class ChatGptInfo(
    val signedIn: Boolean = false,
    val email: String = "",
    val planOk: Boolean = false,
    val signingIn: Boolean = false,
    val error: String = "",
)
