package com.ixratix.jixunying.model

/**
 * 各平台的计费规则说明。
 */
object BillingRules {

    /** 一条计费规则：给用户看的说明、出处，以及是否资源包优先。 */
    class Rule(
        /** 给用户看的说明，用白话不用术语堆 */
        val text: String,
        /** 规则出处，供核对 */
        val source: String,
        /** 是否按"资源包优先"结算 */
        val packFirst: Boolean,
    )

    /** 按平台 key 取规则；没有对应规则返回 null */
    fun of(platform: String): Rule? = when (platform) {
        "zhipu" -> Rule(
            text = "智谱：调用时先扣满足这个模型适用场景的资源包（有好几个就先扣最快过期的），" +
                "用完再扣现金余额。资源包按 token 数扣，命中缓存的 token 怎么折算官方没写，这里按全数扣。",
            source = "https://docs.bigmodel.cn/cn/faq/fee-issues",
            packFirst = true,
        )
        "qwen" -> Rule(
            text = "千问AI平台：先扣免费额度，再扣资源包，最后按量付费。" +
                "免费额度是每个模型各算各的（通常 100 万 token，一般 90 天有效），这里只能填一个总数、按总数扣。" +
                "按量的钱先冻结、月末统一结算，账单显示要晚一到几个小时，所以控制台的数字和这里的估算可能对不上。",
            source = "https://platform.qianwenai.com/docs/resources/free-quota",
            packFirst = true,
        )
        "mimo" -> Rule(
            text = "小米 MiMo：按量付费按实际 token 从账户余额扣；Token Plan 套餐是另外买的，" +
                "不能用余额抵扣；余额变成负数就不能再调用。",
            source = "https://mimo.mi.com/docs/en-US/quick-start/faq/payment",
            packFirst = false,
        )
        else -> null
    }
}
