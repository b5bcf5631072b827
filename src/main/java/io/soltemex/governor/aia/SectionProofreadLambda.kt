/*
 * Proofreads one HTML section through the editor's LLM provider and turns the JSON reply into
 * from/to replacement pairs. The section text plus its data-chart attributes form the prompt, and
 * the shared semaphore bounds how many calls run at once. A failed call or unparsable reply gives
 * an empty list, still paired with the element.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jsoup.nodes.Element

class SectionProofreadLambda(
        private val element: Element,
        private val semaphore: kotlinx.coroutines.sync.Semaphore,
        private val editor: AiaDocumentEditor,
        private val prefix: String,
        private val suffix: String,
        private val systemPrompt: String,
        private val checkLatin: Boolean
    ) {
        suspend fun proofreadSection(scope: CoroutineScope): Pair<Element, List<Pair<String, String>>> {
            val el = this.element
                // 데이터 차트도 본문에 포함
                val chartDesc = el.select("[data-chart]").joinToString("\n") {
                    "chart: " + it.attr("data-chart").take(600)
                }
                // Body text is capped at 9000 chars and each chart attribute at 600, so the prompt
                // stays bounded.
                val text = el.text().take(9000) + if (chartDesc.isNotBlank()) "\n\n" + chartDesc else ""
                // Sections shorter than 40 chars, chart lines included, skip the call entirely.
                if (text.length < 40) return el to emptyList()
                val raw = try {
                    // withPermit releases the permit even when the call throws.
                    semaphore.withPermit {
                        AiaDocumentEditor.getLlmProvider(this.editor).call(
                            LlmRequest(
                                LlmAction.COMPLETE,
                                "Language of the report: $prefix$suffix\n\n" +
                                    "## Section text\n$text",
                                AiaDocumentEditor.getLocale(this.editor),
                                maxTokens = 1500,
                                systemPrompt = this.systemPrompt,
                                model = "AIA_PROOFREAD"
                            )
                        ).content
                    }
                } catch (e: Exception) {
                    // Failure leaves raw empty, which the JSON parse below rejects, yielding no
                    // fixes.
                    println("[AIA-PROOF] ${el.id()} 실패: ${e.message}")
                    ""
                }
                val pairs = runCatching {
                    val j = kotlinx.serialization.json.Json.parseToJsonElement(raw).jsonObject
                    // Matches Hangul syllables and the hiragana/katakana block.
                    val cjk: (Char) -> Boolean = { c -> c in '가'..'힣' || c in '぀'..'ヿ' }
                    j["fixes"]?.jsonArray?.mapNotNull { f ->
                        val o = f.jsonObject
                        val from = o["from"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                        val to = o["to"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                        // With checkLatin, fixes whose source is entirely below U+0250 are
                        // dropped, e.g. "colour"; otherwise fixes that add CJK to CJK-free text
                        // are dropped.
                        val wrongArtifact = if (this.checkLatin) from.all { it.code < 0x250 } else (to.any(cjk) && !from.any(cjk))
                        // Blank, unchanged or over-400-char sources are also discarded.
                        if (from.isBlank() || to.isBlank() || wrongArtifact ||
                            from == to || from.length > 400) null else from to to
                    } ?: emptyList()
                }.getOrDefault(emptyList())
                return el to pairs
            }
    }
