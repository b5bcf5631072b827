package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Action card type
 */
@Serializable
enum class ActionType {
    /** Normal conversation reply — no mutable action */
    REPLY,
    /** Information needed from user before proceeding */
    ASK,
    /** Explicit confirmation required before mutable action */
    CONFIRM,
    /** Execute the plan */
    EXECUTE,
    /** Cancel the operation */
    CANCEL,
}
