/*
 * Serializable enum of three roles; kotlinx.serialization encodes each constant by its name.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    USER,
    AI,
    SYSTEM
}
