/*
 * Builds the web search properties object with one query entry, which QuerySchema fills.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * 웹 검색 도구의 입력 스키마 — 단일 "query" 속성.
 */
object WebSearchProperties : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addQueryProperty() {
        // RequiredQuery lists this same key as required.
        putJsonObject("query") {
            QuerySchema(this)
        }
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addQueryProperty()
}
