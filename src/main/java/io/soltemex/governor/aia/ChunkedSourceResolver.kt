/*
 * Assigns source references to sections by sending the sections to the LLM concurrently in batches
 * of four, each batch paired with the full sources text. Each JSON reply maps section keys to
 * reference lists. Those references are normalized against validIds, cut to eight distinct ids,
 * and dropped if they cannot be resolved. A failed call or an unparseable reply yields an empty
 * map for that batch only. The batch maps are merged once every call has finished.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private class ChunkedSourceResolver(
    private val sections: List<JsonObject>,
    private val resolver: ApiKeyResolver,
    private val sourcesText: String,
    private val validIds: Set<String>,
) {
    suspend fun resolve(scope: CoroutineScope): Map<String, List<String>> {
        val resultMap = mutableMapOf<String, List<String>>()
        // For example, 10 sections form batches of 4, 4 and 2, each run as its own async task in
        // scope.
        val chunkSize = 4
        val deferreds = sections.chunked(chunkSize).map { chunk ->
            scope.async {
                // Each section becomes one line with its brief cut to 200 chars, and a missing id
                // prints as "null".
                val sectionsText = chunk.joinToString("\n") { section ->
                    val id = section["id"]?.jsonPrimitive?.contentOrNull
                    val title = section["title"]?.jsonPrimitive?.contentOrNull ?: ""
                    val brief = section["brief"]?.jsonPrimitive?.contentOrNull ?: ""
                    "$id: $title — ${brief.take(200)}"
                }
                // Any exception is logged with at most 80 message chars and becomes an empty
                // response, so this batch later parses to an empty map.
                val response = try {
                    val llmProvider = getLlmProvider(resolver)
                    llmProvider.call(LlmRequest(
                        action = LlmAction.COMPLETE,
                        prompt = "## Sections\n$sectionsText\n\n## Sources\n$sourcesText",
                        locale = getLocale(resolver),
                        systemPrompt = PromptTemplates.sourceAssignSystemPrompt(),
                        maxTokens = 1500,
                        llmTag = "AIA_PLAN_SOURCES",
                    )).content
                } catch (e: Exception) {
                    println("[AIA-PLAN] 절별 근거 배정 실패(${chunk.size}절): ${e.message?.take(80)}")
                    ""
                }
                // The dump is named after the batch's first section id and is written even when
                // the call failed.
                dumpSwatch(
                    resolver,
                    "0-sources-${chunk.first()["id"]?.jsonPrimitive?.contentOrNull}.txt",
                    "## SECTIONS\n$sectionsText\n\n## RESPONSE\n$response",
                )
                // Maps a loosely written reference (e.g. "s3", "ref3") to a known id, or null if none or ambiguous
                fun resolveRef(raw: String): String? {
                    if (raw in validIds) return raw
                    // For example, "s3", "ref3"-style typed forms such as "ref-w-12" normalize to
                    // "ref-s3" and "ref-w12", but only if that id exists.
                    Regex("""^(?:ref-?)?([swa])-?(\d+)$""").find(raw)?.let { match ->
                        val type = match.groupValues[1]
                        val number = match.groupValues[2]
                        val normalized = "ref-$type$number"
                        if (normalized in validIds) return normalized
                    }
                    // A bare number such as "7" or "ref-7" is tried with the s, w and a prefixes.
                    return Regex("""^(?:ref-?)?(\d+)$""").find(raw)
                        ?.groupValues
                        ?.get(1)
                        ?.let { number ->
                            listOf("ref-s$number", "ref-w$number", "ref-a$number")
                                .singleOrNull { it in validIds }
                        }
                }

                // Keys are kept as the model wrote them and are not checked against section ids.
                runCatching {
                    val chunkResult = Json.parseToJsonElement(extractJson(resolver, response)).jsonObject
                    // Non-array values become empty lists, and entries without string content or a
                    // resolvable ref are dropped.
                    chunkResult.mapValues { (_, v) ->
                        (v as? JsonArray)
                            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
                            ?.mapNotNull { resolveRef(it) }
                            ?.distinct()
                            ?.take(8)
                            ?: emptyList()
                    }
                }.getOrNull() ?: emptyMap()
            }
        }
        val chunkResults = deferreds.awaitAll()
        // Batches are merged in order, so a key repeated across batches keeps the later batch's
        // list.
        for (chunkAssign in chunkResults) {
            resultMap.putAll(chunkAssign)
        }
        return resultMap
    }
}
