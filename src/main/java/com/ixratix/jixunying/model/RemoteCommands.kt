package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

// 手机经 WireFrame 请电脑做的文件和消息指令（电脑那边交给 Engine.handle 答）。

/** 分段取文件：[id] 为附件 id（或电脑代下回报的文件名），从 [offset] 起最多 [size] 字节；回 message=文件总长，data=这一段的 Base64。 */
@Serializable data class FileRead(val id: String, val offset: Long, val size: Int) : Command

/** 分段传文件：同一次上传同一个 [uploadId]，data 为从 [offset] 起这一段的 Base64，[total] 为总长。 */
@Serializable data class UploadPart(val uploadId: String, val offset: Long, val total: Long, val data: String) : Command

/** 各段都到了，收成附件：回 data=Attachment 的 JSON。 */
@Serializable data class UploadDone(val uploadId: String, val name: String, val mime: String) : Command

/** 这条消息在手机上好久没动静：请电脑看看它是不是还在跑，没在跑就收尾，再推回来（电脑有 messageCheck 能力时）。 */
@Serializable data class CheckMessage(val convId: String, val messageId: String) : Command
