package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Waits for the concurrently started GitHub query. */
internal suspend fun CoroutineScope.awaitGithub(gh: Deferred<Result<UpdateInfo>>) = gh.await()
