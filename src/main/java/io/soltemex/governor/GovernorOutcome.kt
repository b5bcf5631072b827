package io.soltemex.governor

import io.soltemex.blueprint.Blueprint

/**
 * Outcome of the Governor.
 */
sealed class GovernorOutcome {
    /** A Blueprint was created */
    data class BlueprintCreated(
        val blueprint: io.soltemex.blueprint.Blueprint
    ) : GovernorOutcome()

    /** The spec was denied */
    data class Denied(
        val reason: String,
        val specId: String
    ) : GovernorOutcome()

    /** Internal error */
    data class Failed(
        val error: String
    ) : GovernorOutcome()
}
