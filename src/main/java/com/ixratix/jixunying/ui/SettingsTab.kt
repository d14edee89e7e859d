/*
 * Lists the settings tabs, each paired with its displayed title; entries and ordinal follow this
 * declaration order.
 */
package com.ixratix.jixunying.ui

/**
 * 设置页左边的分页，每页带一个标题。
 */
enum class SettingsTab(val title: String) {
    ACCOUNT("账号"),
    PROVIDERS("模型服务"),
    MEMBERS("AI 成员"),
    PROFILE("个性化"),
    MEMORY("记忆"),
    SEMANTIC("按意思搜"),
    SEARCH("联网搜索"),
    IMAGE("画图和视频"),
    SPEECH("语音"),
    OFFICE("Word / Excel / PPT"),
    CODE("Code 栏"),
    WEIXIN("微信"),
    DEVICES("联机"),
    APPEARANCE("外观"),
    ABOUT("关于"),
}
