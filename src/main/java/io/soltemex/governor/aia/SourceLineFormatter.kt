package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object SourceLineFormatter {

    fun formatSource(obj: JsonObject): CharSequence {
        val id = obj["id"]?.jsonPrimitive?.contentOrNull
        val title = obj["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val brief = obj["brief"]?.jsonPrimitive?.contentOrNull ?: ""
        // A missing or null id prints as "null"; brief is cut to 160 characters.
        return "$id: $title — ${brief.take(160)}"
    }
}
