/*
 * Sends each section to the language model concurrently, with the semaphore capping how many calls
 * run at once, and gathers proposed edits as (element index, from, to) triples. Each response is
 * parsed as JSON with a fixes array. Entries are dropped if their id lacks an S<number>. prefix,
 * their index falls outside elements, or their texts fail the length, markup or marker checks. A
 * failed call or unparsable reply contributes no fixes rather than failing the whole batch.
 * Results keep section order, then entry order within each reply.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.nodes.Element

/**
 * 구간별 병렬 판정 — 각 구간을 judge에 보내고
 * 응답({"fixes":[{id,from,to}]})에서 교정을 수집한다.
 */
class FixCollector(
    private val sections: List<StringBuilder>,
    private val semaphore: Semaphore,
    private val checker: AiaDocumentEditor,
    private val language: String,
    private val title: String,
    private val elements: List<Element>,
) {
    /**
     * Awaits all sections together; each section's triple list is flattened in section order.
     */
    suspend fun invokeWith(scope: CoroutineScope): List<Triple<Int, String, String>>
        = sections.map { section ->
        scope.async {
            val content = try {
                semaphore.withPermit {
                    checker.llmProvider.call(
                        LlmRequest(
                            action = LlmAction.COMPLETE,
                            prompt = "Language of the report: $language$title\n\n## Sentences with figures from the whole document (id, text)\n" +
                                section.toString(),
                            locale = checker.locale,
                            maxTokens = 4000,
                            systemPrompt = PromptTemplates.finalCheckSystemPrompt(),
                            stage = "AIA_FINAL_CHECK"
                        )
                    ).content
                }
            } catch (e: Exception) {
                // Logs at most 100 characters of the message; the empty content then fails parsing
                // below and yields no fixes.
                println("[AIA-FINAL] 판정 실패: ${e.message?.take(100)}")
                ""
            }
            runCatching {
                val root = Json.parseToJsonElement(content).jsonObject
                root["fixes"]?.jsonArray?.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val id = (obj["id"]?.jsonPrimitive?.contentOrNull) ?: ""
                    // For example, id "S12.3" gives index 12, while "12.3" or "S12" is skipped.
                    val sIdx = Regex("""^S(\d+)\.""").find(id)?.groupValues?.get(1)?.toIntOrNull()
                        ?: return@mapNotNull null
                    val from = obj["from"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val to = obj["to"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    if (sIdx !in elements.indices) return@mapNotNull null
                    // A from of 2 or 301 characters is rejected, as is a blank or unchanged
                    // replacement.
                    if (from.length !in 3..300 || to.isBlank() || to == from) return@mapNotNull null
                    if (to.contains('<') || to.contains("&lt;")) return@mapNotNull null
                    // 웹 마커(ref-s3 등)를 본문에 새기는 교정 차단
                    if (Regex("""ref[-_ ]?(s\d|ids?\b)""", RegexOption.IGNORE_CASE).containsMatchIn(to)) return@mapNotNull null
                    Triple(sIdx, from, to)
                }
            }.getOrNull() ?: emptyList()
        }
    }.awaitAll().flatten()
}
