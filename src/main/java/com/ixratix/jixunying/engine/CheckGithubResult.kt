package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UpdateInfo

/** Queries GitHub and wraps any failure in the result instead of throwing. */
internal suspend fun Updater.checkGithubResult(): Result<UpdateInfo> = runCatching { checkGithub() }
