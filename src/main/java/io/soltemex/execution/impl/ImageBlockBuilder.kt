/*
 * Writes one image content block into a JSON object builder, using the block type given by the
 * caller and a nested base64 source that holds the image's MIME type and encoded bytes.
 */
package io.soltemex.execution.impl

import java.util.Base64

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

/**
 * AnthropicProvider용 이미지 블록 직렬화 헬퍼.
 *
 * Base64 인코딩 이미지를 Anthropic API source block 형식으로 변환한다.
 */
internal class ImageBlockBuilder(
    private val blockType: String,
    private val img: LlmImage
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", JsonPrimitive(blockType))
        builder.putJsonObject("source") {
            put("type", JsonPrimitive("base64"))
            put("media_type", JsonPrimitive(img.mimeType))
            // The basic encoder pads its output and adds no line breaks, so the whole image is
            // sent as one string.
            put("data", JsonPrimitive(Base64.getEncoder().encodeToString(img.data)))
        }
    }
}
