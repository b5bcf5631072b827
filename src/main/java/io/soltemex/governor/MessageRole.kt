/*
 * Serializable roles identifying who authored a message: user, governor or system.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Message role
 */
@Serializable
enum class MessageRole {
    USER,
    GOVERNOR,
    SYSTEM
}
