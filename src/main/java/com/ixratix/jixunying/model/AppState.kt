/*
 * Holds the whole app snapshot as one immutable serializable value. Every field has a default, so
 * an empty JSON object decodes to a usable state and a missing field falls back instead of
 * failing. The lookup helpers below search the lists by id.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 界面看到的一切：模型服务、成员、对话、设置，以及各处的运行状态。 */
@Serializable
data class AppState(
    val providers: List<ProviderConfig> = emptyList(),
    val members: List<Member> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val stances: List<StanceTopic> = emptyList(),
    val memories: List<MemoryItem> = emptyList(),
    val memoryDeleted: List<MemoryTombstone> = emptyList(),
    // 记忆按 id 的使用统计：只记在本机，不算改动，也不同步
    val memoryUse: Map<String, MemoryUse> = emptyMap(),
    /** 电脑请手机马上同步的时刻（毫秒）。 */
    val syncRequestAt: Long = 0L,
    val settings: Settings = Settings(),
    val profile: Profile = Profile(),
    val account: AccountInfo = AccountInfo(),
    val chatgpt: ChatGptInfo = ChatGptInfo(),
    val weixin: WeixinInfo = WeixinInfo(),
    val update: UpdateState = UpdateState(),
    val semanticProgress: SemanticProgress = SemanticProgress(),
    val docIndex: DocIndexInfo = DocIndexInfo(),
    val wolf: WolfLive? = null,
    // 对端（电脑）能做的事，见 HostFeatures
    val features: List<String> = emptyList(),
    val appVersion: String = "",
    // 从电脑代取更新包的进度 0..1；小于 0 表示没在取
    val hostFetchProgress: Float = -1f,
    // 删掉的模型服务 / 成员的墓碑，同步时别让它们复活
    val configDeleted: List<MemoryTombstone> = emptyList(),
    // 记录员（记忆、压缩）最近一次出的问题；空串表示没问题
    val recorderProblem: String = "",
) {
    /**
     * This is a linear scan where the first entry with a matching id wins, so a duplicate id hides
     * later entries and an unknown id gives null.
     */
    fun provider(id: String): ProviderConfig? = providers.firstOrNull { it.id == id }
    fun member(id: String): Member? = members.firstOrNull { it.id == id }
    /**
     * Conversations use the same scan, so each call costs time in proportion to the list length.
     */
    fun conversation(id: String): Conversation? = conversations.firstOrNull { it.id == id }
}

/** 用户自己的称呼。 */
@Serializable
data class Profile(val name: String = "")
