package com.ixratix.jixunying.engine

import kotlinx.serialization.json.JsonObject

/*
 * PhotoEdit.run 的协程体：整串步骤交给 runAll 执行。
 */
internal suspend fun photoEditRun(
    src: Pixels,
    steps: List<JsonObject>,
    other: (String) -> Pixels?,
): PhotoEdit.Outcome = PhotoEdit.runAll(src, steps, other, null)
