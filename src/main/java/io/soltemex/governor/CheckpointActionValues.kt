/*
 * Appends the four checkpoint action strings, in fixed order, as the enum list for
 * CheckpointActionSchema.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

object CheckpointActionValues {
    fun describeCheckpointActionValues(builder: JsonArrayBuilder) {
        builder.add("proceed")
        builder.add("revise_design")
        builder.add("revise_content")
        builder.add("revise_research")
    }
}
