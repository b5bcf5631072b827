/*
 * Classifies sources through concurrent LLM calls, one per batch, and returns the union of reply
 * keys whose value is the string personal; failed calls or unparsable replies add nothing.
 */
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

/** Asks the LLM to classify sources in batches and collects the keys tagged "personal". */
private class SourceTierAggregator(private val sources: List<SourceRef>, private val editor: AiaDocumentEditor) {
    suspend fun runSuspend(): Set<String> = coroutineScope {
        // At 40 per batch, 95 sources make three requests of 40, 40 and 15.
        val batches = sources.chunked(40)
        batches.map { batch ->
            async {
                // Each row is id, host, title and excerpt joined by tabs; host is the text between
                // :// and the next slash.
                val batchText = batch.joinToString("\n") { src ->
                    val host = src.url!!.substringAfter("://").substringBefore('/')
                    val title = src.title.take(90)
                    // Newlines are flattened so an excerpt cannot break its row.
                    val excerpt = src.excerpt.orEmpty().take(100).replace("\n", " ")
                    "${src.id}\t$host\t$title\t$excerpt"
                }
                // Any call failure gives an empty reply, which the parse below then drops.
                val result = runCatching {
                    editor.getLlmProvider().call(
                        LlmRequest(
                            action = LlmAction.COMPLETE,
                            content = batchText,
                            language = editor.getLocale(),
                            maxTokens = 2500,
                            systemPrompt = PromptTemplates.sourceTierSystemPrompt(),
                            executionPrincipal = "AIA_SOURCE_TIER",
                        ),
                    ).content
                }.getOrDefault("")
                // Non-object replies and non-primitive values are dropped; a key is kept only when
                // its value's content is personal.
                runCatching { Json.parseToJsonElement(result).jsonObject }
                    .getOrNull()
                    ?.filterValues { (it as? JsonPrimitive)?.contentOrNull == "personal" }
                    ?.keys ?: emptySet()
            }
        }.awaitAll().flatten().toSet()
    }
}
