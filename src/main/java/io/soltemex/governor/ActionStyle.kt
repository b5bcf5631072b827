/*
 * Three presentation styles for action cards, serialized by constant name.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Action card style
 */
@Serializable
enum class ActionStyle {
    PRIMARY,
    DANGER,
    DEFAULT,
}
