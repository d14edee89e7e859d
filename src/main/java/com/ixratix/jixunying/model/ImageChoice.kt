/*
 * Immutable record of one provider-and-model option, with free and inferred flags.
 */
package com.ixratix.jixunying.model

data class ImageChoice(
    val providerId: String,
    val providerName: String,
    val modelId: String,
    val free: Boolean,
    val inferred: Boolean,
    val note: String,
)
