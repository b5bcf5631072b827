/*
 * Renders an entry as an indented "key = value" line, with the JSON text cut to 200 characters.
 */
package io.soltemex.governor.tools

import kotlinx.serialization.json.JsonElement

internal object VariableEntryFormatter {
    fun formatParameter(
        entry: Map.Entry<String, JsonElement>,
    ): CharSequence = "  ${entry.key} = ${entry.value.toString().take(200)}"
}
