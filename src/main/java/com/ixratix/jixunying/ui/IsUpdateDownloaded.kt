package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.AppState

/** 当前更新状态里，安装包已下载好或更新出错时为真。 */
fun isUpdateDownloaded(state: AppState): Boolean =
    state.update.downloaded.isNotEmpty() || state.update.error
