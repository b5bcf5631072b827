/*
 * Builds the remember tool's properties object: a title entry and a content entry, each filled by
 * its own describer.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * 기억 도구의 입력 스키마 — 기억할 항목의 제목과 내용.
 */
object RememberFactToolProperties : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addRememberFactProperties() {
        // These keys must match those listed by RememberFactRequiredFields.
        putJsonObject("title") {
            DescribeFactTitle(this)
        }
        putJsonObject("content") {
            DescribeFactContent(this)
        }
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addRememberFactProperties()
}
