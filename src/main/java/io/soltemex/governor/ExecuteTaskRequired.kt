/*
 * Appends the two property names that execute_task calls must supply to the schema's required
 * array.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

object ExecuteTaskRequired {
    fun JsonArrayBuilder.describeExecuteTaskRequired() {
        add("task_description")
        add("task_type")
    }
}
