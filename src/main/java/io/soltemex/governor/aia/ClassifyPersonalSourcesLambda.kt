package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Returns the ids of the sources that the LLM labels as "personal".
 *
 *   - sources are chunked by 15
 *   - each chunk gets its own LLM classification call; a failed call yields
 *     empty output, so the chunk contributes no ids
 *   - each response is cleaned up and parsed as a JSON object keyed by id;
 *     only ids whose value is "personal" are retained
 *   - chunks are run concurrently via [async] and unioned to a Set
 */
internal suspend fun AiaDocumentEditor.classifyPersonalSources(
    sources: List<SourceRef>
): Set<String> = coroutineScope {
    // Chunks of 15 mean 40 sources make three calls (15, 15 and 10). An empty list makes no calls
    // and returns an empty set.
    sources.chunked(15)
        .map { chunk ->
            async {
                val batch = chunk.joinToString("\n\n") { SourceRefSummary(it) }
                val raw = try {
                    llmProvider.call(
                        LlmRequest(
                            action = LlmAction.COMPLETE,
                            prompt = batch,
                            locale = locale,
                            maxTokens = 800,
                            systemContext = AiaPromptCatalog.citedSourceKindSystemPrompt(),
                            useCase = "AIA_CITED_SOURCE_KIND"
                        )
                    ).content
                } catch (e: Throwable) { "" }
                // A response that is not a JSON object gives this chunk no ids. Ids
                // repeated across chunks collapse in the final set.
                runCatching {
                    Json.parseToJsonElement(raw).jsonObject
                }.getOrNull()
                    ?.filter { (_, v) -> (v as? JsonPrimitive)?.contentOrNull == "personal" }
                    ?.keys ?: emptySet()
            }
        }
        .awaitAll()
        .flatten()
        .toSet()
}
