/*
 * Lists the two allowed task types, used as the enum in buildTaskTypeSchema.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

internal val executeAuthorTypes: JsonArrayBuilder.() -> Unit = {
    add("EXECUTE")
    add("DOCUMENT_AUTHOR")
}
