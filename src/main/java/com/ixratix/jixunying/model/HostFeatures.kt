package com.ixratix.jixunying.model

/** host 的能力键——插件可据此探测 host 是否支持某项能力。 */
object HostFeatures {
    /** host 是否支持会话导出。 */
    const val CONV_EXPORT = "convExport"

    /** host 是否支持消息检查。 */
    const val MESSAGE_CHECK = "messageCheck"

    /** host 现有的全部能力键。 */
    val ALL: List<String> = listOf(CONV_EXPORT, MESSAGE_CHECK)
}
