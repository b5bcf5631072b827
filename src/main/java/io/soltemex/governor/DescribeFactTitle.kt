/*
 * Fills the title property's schema object with a string type and nothing else.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 기억 도구 입력의 "title"이 문자열 타입임을 서술.
 */
object DescribeFactTitle : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.describeFactTitle() {
        // Same shape as the content schema, with no description key.
        put("type", "string")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.describeFactTitle()
}
