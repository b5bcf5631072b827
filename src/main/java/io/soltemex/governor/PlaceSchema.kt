/*
 * Writes the place property's schema: a string whose description asks for the name in the user's
 * own language.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * 세계 시간 입력의 "place" 속성 — 사용자 메시지 언어 그대로의 장소 이름.
 */
object PlaceSchema : (JsonObjectBuilder) -> Unit {
    private fun JsonObjectBuilder.addPlaceSchema() {
        put("type", "string")
        // The description shows one place written in English, Korean and Japanese as examples.
        put(
            "description",
            "The place name as the user should see it, in the language of the user's message — New York for an English question, 뉴욕 for a Korean one, ニューヨーク for a Japanese one",
        )
    }

    override operator fun invoke(builder: JsonObjectBuilder) =
        builder.addPlaceSchema()
}
