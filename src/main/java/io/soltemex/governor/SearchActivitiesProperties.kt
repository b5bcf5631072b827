/*
 * Builds the activity search properties object with keyword and days_back entries, each written by
 * its own schema object.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * 활동 검색 도구의 입력 스키마 — 키워드와 조회 기간.
 */
object SearchActivitiesProperties : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addSearchProperties() {
        putJsonObject("keyword") {
            KeywordSchema(this)
        }
        // days_back is typed integer, and its 365-day limit is stated only in the description
        // text.
        putJsonObject("days_back") {
            DaysBackSchema(this)
        }
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addSearchProperties()
}
