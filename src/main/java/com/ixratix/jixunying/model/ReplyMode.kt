package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 数字生命间的互动模式
 */
@Serializable
enum class ReplyMode {
    /**
     * Serialized by constant name, so renaming a value breaks previously serialized data.
     */
    INDEPENDENT, // 独立
    RELAY,       // 接力
    MENTION_ONLY // 仅点名
}
