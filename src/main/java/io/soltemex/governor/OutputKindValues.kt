/*
 * Supplies the two enum values, PRESENTATION and DOCUMENT, for buildOutputKindSchema.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

internal val outputKindTypes: JsonArrayBuilder.() -> Unit = {
    add("PRESENTATION")
    add("DOCUMENT")
}
