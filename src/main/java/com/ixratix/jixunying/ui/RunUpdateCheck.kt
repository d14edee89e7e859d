package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.Command

/** 查最新版本。 */
suspend fun runUpdateCheck(b: Backend) { b.call(Command.UpdateCheck) }
