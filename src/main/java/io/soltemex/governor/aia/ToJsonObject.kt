/*
 * Parses a match's text as JSON, giving null when the text is invalid or is not an object.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val ToJsonObject = fun(result: MatchResult): JsonObject? {
    return runCatching { SectionRunner.json.parseToJsonElement(result.value).jsonObject }.getOrNull()
}
