/*
 * Represents a result as either Success, carrying output JSON and an optional generated-step
 * object, or Failure, carrying an error string.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

sealed class StepOutcome {
    /**
     * Declared on the base so callers can read gate without matching the subtype; both cases
     * default it to null.
     */
    abstract val gate: JsonElement?

    data class Success(
        val output: JsonElement,
        override val gate: JsonElement? = null,
        val generatedStep: JsonObject? = null
    ) : StepOutcome()

    data class Failure(
        val error: String,
        override val gate: JsonElement? = null
    ) : StepOutcome()
}
