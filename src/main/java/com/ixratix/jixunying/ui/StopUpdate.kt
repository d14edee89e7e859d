package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.Command

/** 停止下载。 */
suspend fun stopUpdate(b: Backend) { b.call(Command.UpdateStop) }
