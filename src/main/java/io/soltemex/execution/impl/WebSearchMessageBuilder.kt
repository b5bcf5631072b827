/*
 * Builds a user message whose content is a fixed Korean instruction asking for a web search, a
 * fact-based answer and its sources (URL, title), followed by the query.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/** user 메시지 (query → 검색 요청 프롬프트) */
internal class WebSearchMessageBuilder(private val query: String) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive("user"))
        builder.put("content", JsonPrimitive(
            "다음 질의에 대해 web 검색을 수행하고, 사실에 기반한 정확한 답변과 출처(URL, 제목)를 반환하라:\n\n" +
            "질의: $query"
        ))
    }
}
