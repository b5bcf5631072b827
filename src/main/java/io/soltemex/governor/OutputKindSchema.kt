/*
 * Describes a string field limited to PRESENTATION or DOCUMENT, with Korean guidance on choosing
 * one or omitting it.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal fun JsonObjectBuilder.buildOutputKindSchema() {
    put("type", "string")
    put(
        "description",
        "DOCUMENT_AUTHOR일 때 산출물 형태. 슬라이드/PPT면 PRESENTATION, 보고서/리포트면 DOCUMENT. 판단 불가하면 생략."
    )
    // Allowed values come from outputKindTypes, so editing that list changes what this schema
    // accepts.
    putJsonArray("enum", outputKindTypes)
}
