package com.ixratix.jixunying.engine

/**
 * 语音模型下载失败的报错：带 HTTP 状态和正文。
 */
class SpeechDownloadFailed(status: Int, body: String) : ApiException(status, body)
