package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.nodes.Element
import kotlin.text.Regex

/**
 * Per-section LLM proofreading: one LLM call on the section's leaf text, under the shared
 * semaphore. Only safe from/to pairs are kept: bounded length, non-empty replacement, no markup,
 * and the regex matches of from and to must be equal.
 */
internal object SectionProofFixer {
    suspend fun fix(
        element: Element,
        semaphore: Semaphore,
        owner: ApiKeyResolver,
        language: String,
        regex: Regex
    ): Pair<Element, List<Pair<String, String>>> {
        // leaf text elements only: skip elements that contain paragraphs, list items or cells
        val candidates = element.select("h2, h3, h4, p, li, td, th, figcaption, [class*=eyebrow], [class*=title], [class*=label]")
            .filter { el -> el.children().none { it.tagName() in setOf("p", "li", "td", "th") } }
        // Capped at 12000 characters to bound the prompt size.
        val sectionText = candidates.joinToString("\n") { it.text() }.take(12000)
        // Text under 40 characters is not worth a call, so no fixes are returned.
        if (sectionText.length < 40) return Pair(element, emptyList())
        // Any failure in the call yields empty output, which parses to no fixes instead of
        // throwing.
        val proofraw = runCatching {
            semaphore.withPermit {
                val llm = owner.getLlmProvider()
                val req = LlmRequest(
                    action = LlmAction.COMPLETE,
                    input = "Language of the report: $language\n\n## Section text\n$sectionText",
                    locale = owner.getLocale(), maxTokens = 1500,
                    promptVersion = "AIA_PROOF2", systemPrompt = AiaPromptCatalog.proofFocusSystemPrompt()
                )
                llm.call(req).content
            }
        }.getOrDefault("")
        val pairs = runCatching {
            // Output that fails to parse yields an empty list.
            val obj = Json.parseToJsonElement(proofraw).jsonObject
            obj["fixes"]?.jsonArray?.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                val from = o["from"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val to = o["to"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // safety: length bounds, real change, no markup, regex matches unchanged
                if (from.length >= 2 && to.isNotBlank() && from != to && from.length <= 120
                    && regex.findAllGroups(from) == regex.findAllGroups(to)
                    && !to.contains('<')
                ) Pair(from, to) else null
            }
        }.getOrNull() ?: emptyList()
        // The element is returned untouched, and the caller applies the pairs.
        return Pair(element, pairs)
    }
}
