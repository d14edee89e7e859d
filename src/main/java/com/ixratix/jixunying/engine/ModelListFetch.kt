package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig

/** 拉模型列表。 */
internal class ModelListFetch(private val engine: Engine, private val p: ProviderConfig) {

    /** post: 模型 id 列表 */
    suspend fun run(): List<String> = engine.llm.listModels(p)
}
