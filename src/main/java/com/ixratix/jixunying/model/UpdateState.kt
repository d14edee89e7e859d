/*
 * Serializable immutable snapshot of an update check: when it ran, the latest found release,
 * download progress, status text and error flag.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * The defaults give a state with no check running or recorded, no release found and progress at
 * -1.
 */
@Serializable
data class UpdateState(
    val checking: Boolean = false,
    val checkedAt: Long = 0L,
    val latest: UpdateInfo? = null,
    val newer: Boolean = false,
    val progress: Float = -1f,
    val downloaded: String = "",
    val status: String = "",
    val error: Boolean = false,
)
