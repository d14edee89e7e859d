/*
 * Holds serializable progress for two sections, each starting from SemanticPart's defaults.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class SemanticProgress(
    val history: SemanticPart = SemanticPart(),
    val docs: SemanticPart = SemanticPart(),
) {
    /**
     * Any name other than "history", including unknown or empty ones, returns docs.
     */
    fun of(section: String) = if (section == "history") history else docs
}
