package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * DSL-based generation config JSON object builder.
 */
internal class GeminiGenerationConfigBuilder(
    private val maxTokens: Int,
    private val request: LlmRequest,
    private val defaultModel: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        // Always sent. Temperature and topP appear only when given; unparsable values fall back to
        // 0.7 and 1.0.
        builder.put("maxOutputTokens", JsonPrimitive(maxTokens))
        // Temperature: conditional when param exists
        request.params["temperature"]?.let { value ->
            builder.put("temperature", JsonPrimitive(value.toDoubleOrNull() ?: 0.7))
        }
        // Top P: conditional when param exists
        request.params["top_p"]?.let { value ->
            builder.put("topP", JsonPrimitive(value.toDoubleOrNull() ?: 1.0))
        }
        // Stop Sequences: conditional when param exists (newline-separated → array, max 4)
        request.params["stop"]?.let { value ->
            val stops = value.split('\n').filter { it.isNotEmpty() }.take(4)
            // Example: "a\n\nb" gives [a, b]; blank-only input yields nothing, so the key is
            // omitted.
            if (stops.isNotEmpty()) {
                builder.putJsonArray("stopSequences", GeminiStopSequencesBuilder(stops))
            }
        }
        // Thinking is explicitly disabled for these models
        val effectiveModel = request.model ?: defaultModel
        // Exact match for 2.5-flash; gemini-3 flash and pro match by prefix.
        val isNonReasoningModel = effectiveModel == "gemini-2.5-flash" ||
            effectiveModel.startsWith("gemini-3-flash") ||
            effectiveModel.startsWith("gemini-3-pro")
        if (isNonReasoningModel) {
            builder.putJsonObject("thinkingConfig", GeminiThinkingConfigBuilder)
        }
    }
}
