package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * AnthropicProvider용 stopSequences 직렬화 헬퍼.
 *
 * `\\n` 리터럴을 실제 개행으로 변환한다.
 */
internal class StopSequencesBuilder(private val stops: List<String>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        // Turns each literal backslash-n pair into a newline; other escapes pass through
        // unchanged.
        for (s in stops) builder.add(JsonPrimitive(s.replace("\\n", "\n")))
    }
}
