package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * DSL-based thinking config JSON object builder for Gemini generationConfig.
 */
internal object GeminiThinkingConfigBuilder : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // Zero budget requests no thinking; applied only for the models listed there.
        builder.put("thinkingBudget", JsonPrimitive(0))
    }
}
