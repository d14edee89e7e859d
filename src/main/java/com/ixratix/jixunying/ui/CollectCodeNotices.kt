package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend

/** 把消息流的每次更新交给 codeNotice 处理。 */
suspend fun collectCodeNotices(backend: Backend, ctl: AppController) { backend.store.messages.collect { ctl.codeNotice.onMessages(it) } }
