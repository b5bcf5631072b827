/*
 * Appends the remember tool's required field names, title then content.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * 기억 도구 입력의 필수 필드 — "title"과 "content" 모두.
 */
object RememberFactRequiredFields : (JsonArrayBuilder) -> Unit {
    private fun JsonArrayBuilder.addRequiredRememberFields() {
        // These names match the two property keys built by RememberFactToolProperties.
        add("title")
        add("content")
    }

    override operator fun invoke(builder: JsonArrayBuilder) =
        builder.addRequiredRememberFields()
}
