package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 활동 검색 입력의 "days_back" 속성 — 정수, 며칠 전까지 조회할지(최대 365일).
 */
object DaysBackSchema : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addDaysBackSchema() {
        put("type", "integer")
        // The 7-day default and 365-day cap live only in this text; the schema sets no bounds.
        put("description", "며칠 전까지 검색할지 (기본 7일, 최대 365일)")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addDaysBackSchema()
}
