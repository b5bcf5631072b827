/*
 * Writes the timezone property's schema: a string described as an IANA zone name, with three
 * example identifiers.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 세계 시간 입력의 "timezone" 속성 — IANA time zone 식별자.
 */
object TimezoneSchema : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addTimezoneSchema() {
        put("type", "string")
        // The examples show the Region/City form the value should take.
        put("description", "IANA time zone of the place, e.g. America/New_York, Europe/London, Asia/Tokyo")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addTimezoneSchema()
}
