/*
 * Carries an account's ID, creation time and GitHub sign-in state as one serializable value.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so missing keys decode to empty, zero or false.
 */
@Serializable
data class AccountInfo(
    val id: String = "",                    // 账户 ID
    val createdAt: Long = 0,               // 创建时间
    val githubLogin: String = "",          // GitHub:用户名
    val githubName: String = "",           // GitHub:名称
    val githubAvatar: String = "",         // GitHub:头像
    val githubSigningIn: Boolean = false,  // GitHub:登录中
    val githubError: String = ""           // GitHub:错误信息
)
