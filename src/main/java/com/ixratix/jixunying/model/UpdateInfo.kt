package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 描述一次版本更新的信息。
 */
@Serializable
data class UpdateInfo(
    val version: String = "",       // 版本号
    val tag: String = "",           // 原始 tag
    val name: String = "",          // 标题
    val notes: String = "",         // 更新说明
    val publishedAt: String = "",   // 发布时间
    val pageUrl: String = "",       // 发布页面地址
    val assetName: String = "",     // 附件名
    val assetUrl: String = "",      // 附件下载地址
    val assetSize: Long = 0,        // 附件字节数
    val sha256: String = "",        // 附件的 SHA-256（为空表示未提供）
    val kind: String = "",          // 构建种类
    val mirrorUrl: String = ""      // 镜像下载地址
)
