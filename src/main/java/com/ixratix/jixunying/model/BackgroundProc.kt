/*
 * Serializable record of a started command, its working directory, start time and running state.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundProc(
    val id: String,
    val command: String,
    val cwd: String,
    val startedAt: Long,
    val running: Boolean = true,
    val url: String = ""
)
