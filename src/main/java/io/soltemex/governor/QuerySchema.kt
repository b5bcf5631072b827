package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 웹 검색의 "query" 속성 — 사용자 언어의 짧은 검색어를 원한다는 문자열.
 */
object QuerySchema : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addQuerySchema() {
        put("type", "string")
        // Asking for the user's language keeps search terms in the language of the question.
        put("description", "Short search query in the user's language")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addQuerySchema()
}
