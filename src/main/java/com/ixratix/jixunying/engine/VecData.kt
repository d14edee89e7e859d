/*
 * Holds an in-memory vector store with the platform, model and dimension it was built with, so
 * callers can tell whether it fits.
 */
package com.ixratix.jixunying.engine

/** 内存里的向量库，记着是用哪个平台、模型、维度建的 */
class VecData(
    val entries: List<VecEntry>,
    val vectors: List<FloatArray>,
    val platform: String,
    val model: String,
    val dim: Int,
    val builtAt: Long,
) {
    /**
     * An empty store never matches any settings.
     */
    val isEmpty get() = entries.isEmpty()

    /** dim <= 0 时不比较维度 */
    fun matches(platform: String, model: String, dim: Int): Boolean =
        !isEmpty && this.platform == platform && this.model == model && (dim <= 0 || this.dim == dim)
}
