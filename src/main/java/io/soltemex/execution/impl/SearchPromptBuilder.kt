/*
 * Puts a single "text" field: a fixed instruction asking for a web search and a factual answer
 * with sources, then the query itself.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class SearchPromptBuilder(private val query: String) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(
            "다음 질의에 대해 web 검색을 수행하고, 사실에 기반한 정확한 답변과 출처(URL, 제목)를 반환하라:\n\n" + "질의: $query"
        ))
    }
}
