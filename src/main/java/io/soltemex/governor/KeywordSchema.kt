package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 활동 검색 입력의 "keyword" 속성 — 선택 문자열, 없으면 전체 조회.
 */
object KeywordSchema : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addKeywordSchema() {
        put("type", "string")
        // The model reads this text; it is the only place saying that omitting keyword means
        // everything.
        put("description", "검색 키워드 (선택, 없으면 전체 조회)")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addKeywordSchema()
}
