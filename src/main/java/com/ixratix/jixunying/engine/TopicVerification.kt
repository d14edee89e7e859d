/*
 * Runs verification in the background, passing only the topic's id to engine.verifyTopic.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.StanceTopic

/** 后台核验话题;复用 [Engine.verifyTopic]。 */
internal class TopicVerification(private val engine: Engine, private val topic: StanceTopic) {

    suspend fun run(): Unit = engine.verifyTopic(topic.id)
}
