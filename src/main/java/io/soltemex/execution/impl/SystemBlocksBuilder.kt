/*
 * Emits up to three text blocks into the system array in a fixed order: main text, cacheable text,
 * then dynamic text. Each block is skipped when its text is null or blank. The cacheable block
 * always carries an ephemeral cache_control marker, the main text gets one only at 4096 characters
 * or more, and the dynamic block never does.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonObject

/**
 * AnthropicProvider용 system 블록 직렬화 헬퍼.
 *
 * 3개 system 텍스트를 Anthropic API 형식의 content block 배열로 변환한다.
 * 비어 있거나 공백뿐인 텍스트는 건너뛴다.
 */
internal class SystemBlocksBuilder(
    private val systemText: String?,
    private val systemCacheable: String?,
    private val systemDynamic: String?
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        if (!systemText.isNullOrBlank()) {
            builder.addJsonObject {
                put("type", JsonPrimitive("text"))
                put("text", JsonPrimitive(systemText))
                // 충분히 긴 텍스트에만 캐시 마커를 붙인다
                if (systemText.length >= 4096) {
                    putJsonObject("cache_control") { put("type", JsonPrimitive("ephemeral")) }
                }
            }
        }
        if (!systemCacheable.isNullOrBlank()) {
            builder.addJsonObject {
                put("type", JsonPrimitive("text"))
                put("text", JsonPrimitive(systemCacheable))
                putJsonObject("cache_control") { put("type", JsonPrimitive("ephemeral")) }
            }
        }
        // Added last and without a marker, so it always follows any cached blocks in the array.
        if (!systemDynamic.isNullOrBlank()) {
            builder.addJsonObject {
                put("type", JsonPrimitive("text"))
                put("text", JsonPrimitive(systemDynamic))
            }
        }
    }
}
