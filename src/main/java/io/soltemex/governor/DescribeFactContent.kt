/*
 * Fills the content property's schema object with a string type and nothing else.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 기억 도구 입력의 "content"가 문자열 타입임을 서술.
 */
object DescribeFactContent : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.describeFactContent() {
        // No description key is written here.
        put("type", "string")
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.describeFactContent()
}
