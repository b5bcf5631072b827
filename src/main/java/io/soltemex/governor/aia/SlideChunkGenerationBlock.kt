/*
 * Generates slide HTML for several chunks at once: each index starts its own async job that turns
 * that chunk's slide JSON into prompt text, calls LLM providers with retries, and yields the
 * parsed HTML or an empty string. The jobs share only the atomic chunkCounter, which feeds the
 * progress messages. The result list is awaited in the order of indexes, pairing each index with
 * its HTML.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun CoroutineScope.slideChunkGenerationBlock(
    indexes: List<Int>,
    chunks: List<List<JsonElement>>,
    brief: String,
    sourceText: String,
    deckOverview: String,
    totalSlides: Int,
    editor: AiaDocumentEditor,
    language: String,
    chunkCounter: AtomicInteger,
    chartHints: Map<Int, String>
): List<Pair<Int, String>> = indexes.map { i ->
    async {
        val chunk = chunks[i]
        val slidesText = buildString {
            chunk.forEachIndexed { j, slideEl ->
                val globalIdx = i + j
                // Every slide element must be a JSON object. This check and the list indexing run
                // outside the try blocks, so a failure ends this job and surfaces at await.
                val obj = slideEl.jsonObject
                val num = AiaDocumentEditor.jsonToText(editor, obj["slide_number"]) ?: "?"
                appendLine("### Slide $num")
                appendLine("- Type: ${AiaDocumentEditor.jsonToText(editor, obj["slide_type"]) ?: "so-content-slide"}")
                chartHints[globalIdx]?.let { hint ->
                    appendLine("- Preferred Chart Type: $hint (to vary the deck) — use it only if it suits the real data points; otherwise use the type that fits them. Never add values to fit a chart type")
                }
                // The variant line is skipped when the text is empty or is the literal string
                // null.
                AiaDocumentEditor.jsonToText(editor, obj["variant"])?.takeIf { it.isNotEmpty() && it != "null" }?.let { appendLine("- Variant: $it") }
                append(AiaDocumentEditor.enrichedSlideDetail(editor, obj))
                appendLine()
            }
        }
        // Brief and source are cut to 6000 and 8000 characters, and the chunk number is passed
        // 1-based.
        val prompt = PromptTemplates.slideHtmlPrompt(
            slidesText,
            brief.take(6000),
            sourceText.take(8000),
            "## Deck Overview (all slides)\n$deckOverview",
            (i + 1).toString(),
            totalSlides,
            AiaDocumentEditor.getContext(editor)?.getLastError()
        )
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            locale = AiaDocumentEditor.getLocale(editor),
            maxTokens = 12000,
            debugPhase = "AIA_G_SLIDE_CHUNK",
            systemInstruction = PromptTemplates.slideChunkCssPrompt(language)
        )
        // 같은 provider 로 두 번, 그다음 모델 티어의 primary provider 로 시도한다. 재시도 전 대기는
        // 시도마다 1초씩 늘어난다. 예외는 여기서 잡고, 모든 시도가 실패하면
        // 빈(건너뜀) HTML 로 이 슬라이드만 빼고 진행한다.
        val fallback = AiaDocumentEditor.getContext(editor)?.getStore()?.getModelTiers()?.primaryProvider
        // The fallback is dropped when absent, which leaves two attempts. With three attempts, the
        // waits are 1 s after the first failure and 2 s after the second.
        val chunkProviders = listOfNotNull(AiaDocumentEditor.getLlmProvider(editor), AiaDocumentEditor.getLlmProvider(editor), fallback)
        var rawHtml = ""
        var chunkOk = false
        var chunkLastErr: Exception? = null
        for ((attempt, provider) in chunkProviders.withIndex()) {
            try {
                val response = provider.call(request)
                rawHtml = ResponseParser.parseSlideReply(response.content)
                // 디버깅용 덤프 — 이 청크의 프롬프트와 파싱된 응답을 파일로 남긴다.
                AiaDocumentEditor.dumpSlideChunkToFile(editor, "s2-chunk-${i + 1}.txt", "## PROMPT\n${request.prompt}\n\n## RESPONSE\n$rawHtml")
                chunkOk = true
                break
            } catch (e: Exception) {
                chunkLastErr = e
                println("[AIA-SLIDE] 슬라이드 ${i + 1} 생성 실패(${attempt + 1}/${chunkProviders.size}): ${e.message?.take(160)}")
                // No wait follows the last attempt.
                if (attempt < chunkProviders.size - 1) kotlinx.coroutines.delay(1000L * (attempt + 1))
            }
        }
        if (!chunkOk) {
            println("[AIA-SLIDE] 슬라이드 ${i + 1} 은 빼고 진행: ${chunkLastErr?.message?.take(120)}")
            // Clearing here also discards HTML that was parsed before the dump threw.
            rawHtml = ""
        }
        // G가 slide plan 텍스트를 그대로 되풀이(<section> 없음)하면 한 번 다시 생성한다.
        if (rawHtml.isNotEmpty() && !rawHtml.contains("<section")) {
            println("[AIA-SLIDE] 슬라이드 ${i + 1} 응답에 <section> 이 없어 다시 생성")
            try {
                // The repair makes one call to the primary provider, using the same request with
                // an appended instruction.
                val retryProvider = AiaDocumentEditor.getLlmProvider(editor)
                val retry = retryProvider.call(
                    request.copy(
                        prompt = request.prompt +
                                "\n\nIMPORTANT: Your previous answer repeated the slide plan instead of the slide. " +
                                "Output only the finished slide as HTML: one <section class=\"slide ...\">…</section>."
                    )
                )
                rawHtml = ResponseParser.parseSlideReply(retry.content)
            } catch (e: Exception) {
                println("[AIA-SLIDE] 슬라이드 ${i + 1} 은 빼고 진행: ${e.message?.take(120)}")
                rawHtml = ""
            }
        }
        // All jobs share the counter, so the count follows completion order, not the index.
        val chunksDone = chunkCounter.incrementAndGet()
        // The title comes from the chunk's first slide and is cut to 25 characters, or is empty
        // when absent.
        val slideTitle = chunk.firstOrNull()?.jsonObject?.get("title")?.jsonPrimitive?.contentOrNull?.take(25) ?: ""
        AiaDocumentEditor.reportProgress(
            editor,
            AiaDocumentEditor.t(editor, "슬라이드 %1\$d 완료 (%2\$d/%3\$d) — %4\$s", "Slide %1\$d done (%2\$d/%3\$d) — %4\$s", arrayOf<Any>(i + 1, chunksDone, totalSlides, slideTitle))
        )
        // Awaiting in the order of indexes keeps the results aligned with the input even when jobs
        // finish out of order.
        i to rawHtml
    }
}.map { it.await() }
