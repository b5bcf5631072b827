/*
 * Serializable enum of five memory categories; kotlinx.serialization encodes each by constant
 * name.
 */
package io.soltemex.platform.model

import kotlinx.serialization.Serializable

@Serializable
enum class MemoryType {
    DECISION,
    FEEDBACK,
    STATUS,
    REFERENCE,
    CONTEXT
}
