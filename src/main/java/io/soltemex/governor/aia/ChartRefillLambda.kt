/*
 * Asks the LLM to replace a removed chart with content from the research text, for one slide
 * element. The call runs under a shared semaphore permit, so concurrent refills are throttled. Any
 * exception becomes an empty string, which still passes through cleaning and money normalization.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.sync.withPermit

/**
 * Asks the LLM to refill a slide whose chart was removed, using the research text.
 * Any failure yields an empty refill.
 */
internal class ChartRefillLambda(
    private val element: org.jsoup.nodes.Element,
    private val semaphore: kotlinx.coroutines.sync.Semaphore,
    private val owner: AiaDocumentEditor,
    private val research: String
) {
    suspend fun runChartRefill(): Triple<org.jsoup.nodes.Element, String, Pair<String, String>> {
        val dataBg = element.attr("data-bg")
        val style = element.attr("style")
        // The clone has data-bg and style removed, so the prompt sees only the slide markup. The
        // original element stays untouched, and both values are returned so the caller can put
        // them back.
        val clone = element.clone()
        clone.removeAttr("data-bg")
        clone.removeAttr("style")
        val text = try {
            semaphore.withPermit {
                owner.llmProvider.call(
                    LlmRequest(
                        action = LlmAction.COMPLETE,
                        content = AiaPromptCatalog.editSlidesPrompt(
                            slideHtml = clone.outerHtml(),
                            instruction = "This slide's chart was removed because its numbers were not in the research. Fill the empty space with content taken from the research below — key points, a small table, or stat cards with real figures. Do not add a chart unless every value is stated in the research. Keep the title, eyebrow and data-notes.\n\n## Research\n$research",
                            "",
                            owner.context?.lastError
                        ),
                        locale = owner.locale,
                        maxTokens = 6000,
                        systemPrompt = AiaPromptCatalog.editSlidesSystemPrompt(),
                        callId = "AIA_SLIDE_REFILL"
                    )
                ).content
            }
        } catch (e: Exception) { "" }
        val fix = owner.cleanText(text)
            .trim()
        // Returns the original element, the normalized text, and the saved (data-bg, style) pair;
        // with jsoup, a missing attribute is an empty string.
        return Triple(element, MoneyNormalizer.normalizeMoney(fix, owner.context?.lastError), Pair(dataBg, style))
    }
}
