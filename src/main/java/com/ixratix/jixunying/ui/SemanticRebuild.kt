/*
 * Sends a semantic rebuild command, scoped to the section when exactly one is given.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Command

/** 让后端按给定的几路重算。 */
internal suspend fun semanticRebuild(ctl: AppController, kinds: List<String>) {
    ctl.backend.call(Command.SemanticRebuild(SemanticUi.scopeOf(kinds)))
}
