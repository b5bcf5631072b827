/*
 * Runs one async task per element and returns each element paired with its accepted (from, to)
 * replacements, in the order of the input list. Each task gets an excerpt from textOf or from the
 * element's sourceMap entry, gathers the element's visible text, and asks the model while holding
 * the shared semaphore. It then parses the "fixes" in the reply and keeps only those that pass the
 * checks. Skipped elements, failed calls and unparsable replies give an empty list for that
 * element.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ConversationSession2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.nodes.Element

/** AIA 문서의 각 요소마다 source excerpt 를 근거로 LLM 에 fix 목록을 요청하고, 검증을 통과한 (from, to) 쌍만 모은다. */
internal class ExcerptFixAllCoroutine(
    private val elements: List<Element>,
    private val textOf: ((Element) -> String)?,
    private val sourceMap: Map<String, JsonObject>,
    private val editor: AiaDocumentEditor,
    private val session: ConversationSession2?,
    private val semaphore: Semaphore,
    private val model: String,
    private val pattern: Regex
) {
    /**
     * Tasks are started in the caller's scope; awaitAll keeps the order of elements and rethrows
     * if any task throws.
     */
    suspend fun runSuspend(scope: CoroutineScope): List<Pair<Element, List<Pair<String, String>>>> {
        return elements.map { el ->
            scope.async {
                val excerpt = if (textOf != null) {
                    textOf(el)
                } else {
                    // An element whose id has no sourceMap entry is skipped without calling the
                    // model.
                    val sectionJson = sourceMap[el.id()] ?: return@async el to emptyList()
                    val (built, _) = editor.buildSourceExcerpts(sectionJson, session)
                    built
                }
                if (excerpt.isBlank()) return@async el to emptyList()
                // A match with a direct p, li, td or th child is dropped because that child is
                // matched on its own, so its text is not repeated; the joined text is cut to 12000
                // characters.
                val sectionText = el.select(
                    "h2, h3, h4, p, li, td, th, figcaption, [class*=eyebrow], [class*=title], [class*=label], [class*=stat-value], [class*=timeline-date]"
                ).filter { e -> e.children().none { it.tagName() in setOf("p", "li", "td", "th") } }.joinToString("\n") { it.text() }.take(12000)
                if (sectionText.length < 80) return@async el to emptyList()
                // Any exception from the call leaves raw empty; the JSON parse below then fails
                // and the element gets no pairs. The finally block returns the permit in every
                // case.
                val raw = runCatching {
                    semaphore.acquire()
                    try {
                        val llm = editor.getLlmProvider()
                        val userMsg = "## Source excerpts\n${excerpt.take(40_000)}\n\n## Section text\n$sectionText"
                        val response = llm.call(LlmRequest(action = LlmAction.COMPLETE, userPrompt = userMsg, model = model, maxTokens = 3000, systemPrompt = AiaPromptCatalog.scopeSystemPrompt(), tag = "AIA_SCOPE"))
                        response.content
                    } finally { semaphore.release() }
                }.getOrDefault("")
                // These matches are the values a fix may add besides those already in from.
                val excerptNums = editor.findUniqueMatches(pattern, excerpt)
                val pairs = runCatching {
                    val obj = Json.parseToJsonElement(raw).jsonObject
                    // A missing fixes array gives an empty list, and entries without string from
                    // and to are skipped. A from or to that is an object makes jsonPrimitive
                    // throw, which drops every fix for the element.
                    obj["fixes"]?.jsonArray?.mapNotNull { f ->
                        val o = f as? JsonObject ?: return@mapNotNull null
                        val fr = o["from"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                        val to = o["to"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                        // Example: if pattern matches 7 in to but not in from, 7 must also be
                        // among the excerpt's matches, or the fix is rejected.
                        val ok = fr.length >= 4 && to.isNotBlank() && fr != to && fr.length <= 400 && '<' !in to &&
                            editor.similarityScore(fr, to) >= 0.6 && (editor.findUniqueMatches(pattern, to) - editor.findUniqueMatches(pattern, fr) - excerptNums).isEmpty()
                        if (ok) fr to to else null
                    }
                }.getOrNull() ?: emptyList()
                el to pairs
            }
        }.awaitAll()
    }
}
