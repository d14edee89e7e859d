package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.DocHit

/** 文档检索。 */
internal class DocSearchHits(private val engine: Engine, private val cmd: Command) {

    /** post: 按命令里的查询词和条数上限返回命中文档 */
    suspend fun run(): List<DocHit> = engine.docs.search(
        ((cmd as Command.DocSearch).query),
        (cmd.limit)
    )
}
