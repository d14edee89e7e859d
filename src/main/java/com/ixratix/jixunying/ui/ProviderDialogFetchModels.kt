/*
 * Replaces the model list with the engine's list, but only when the preset is chatgpt.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.ModelInfo

/** 选了 ChatGPT 时，用引擎给出的型号列表（[engineModels]）刷新型号，有才刷。 */
internal suspend fun providerDialogFetchModels(
    engineModels: List<ModelInfo>?,
    presetId: MutableState<String>,
    models: MutableState<List<ModelInfo>>,
) {
    // A null or empty engine list leaves the current models unchanged.
    if (presetId.value != "chatgpt" || engineModels.isNullOrEmpty()) return
    models.value = engineModels
}
