package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/** 分享包——微信账号 + answerAfter 时刻 */
@Serializable
internal data class WeixinShareBundle(val account: WeixinAccount, val answerAfter: Long)
