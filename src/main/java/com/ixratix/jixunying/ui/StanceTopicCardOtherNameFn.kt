/*
 * Resolves an id to its card name by calling stanceTopicCardName with the stored state.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.AppState

internal class StanceTopicCardOtherNameFn(
    private val state: AppState,
) : (String) -> String {
    override fun invoke(id: String): String = stanceTopicCardName(state, id)
}
