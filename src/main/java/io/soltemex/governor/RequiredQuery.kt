package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * 웹 검색의 입력 스키마가 "query"를 필수로 요구함을 서술.
 */
object RequiredQuery : (JsonArrayBuilder) -> Unit {
    private fun JsonArrayBuilder.addRequiredQuery() {
        // Renaming the property in WebSearchProperties means changing this string to match it.
        add("query")
    }

    override operator fun invoke(builder: JsonArrayBuilder) =
        builder.addRequiredQuery()
}
