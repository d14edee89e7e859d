/*
 * Serializable image-generation settings; every field has a default, so decoding tolerates missing
 * keys.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageGenSettings(
    val providerId: String = "",
    val modelId: String = "",
    val size: String = "1024x1024",
    val retryBudget: Double = 2.0,
)
