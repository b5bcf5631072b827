package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * 세계 시간 도구의 입력 스키마 — 사용자 언어의 place 이름과 IANA time zone.
 */
object WorldTimeProperties : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addWorldTimeProperties() {
        // Keys here must match RequiredWorldTimeFields; their order in the object carries no
        // meaning.
        putJsonObject("timezone") {
            TimezoneSchema(this)
        }
        putJsonObject("place") {
            PlaceSchema(this)
        }
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addWorldTimeProperties()
}
