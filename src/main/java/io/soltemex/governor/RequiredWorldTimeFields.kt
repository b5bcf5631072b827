/*
 * Appends the world time tool's required field names, timezone then place, matching the two keys
 * WorldTimeProperties builds.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * 세계 시간 입력의 필수 필드 — "timezone"과 "place" 모두.
 */
object RequiredWorldTimeFields : (JsonArrayBuilder) -> Unit {
    private fun JsonArrayBuilder.addRequiredWorldTimeFields() {
        add("timezone")
        add("place")
    }

    override operator fun invoke(builder: JsonArrayBuilder) =
        builder.addRequiredWorldTimeFields()
}
