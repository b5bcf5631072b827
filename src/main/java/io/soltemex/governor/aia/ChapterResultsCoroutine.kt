/*
 * Drafts a document's sections one at a time through an LLM provider and sends each accepted draft
 * to a chapter task, so the rewrite of one section overlaps the drafting of the next. runChapters
 * walks keys in order. For each section it builds a prompt from the section's JSON object, the
 * editor's helpers and context taken from earlier drafts, then calls the provider under the shared
 * semaphore, with up to three attempts. Each chapter task is awaited before the next one is
 * launched. Its text replaces the draft at its index, and its citations are recorded in chunkMap
 * under the section key.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.LlmUsage
import io.soltemex.governor.ConversationSession2

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds inputs for one run that are shared with the editor and other workers. completedRef counts
 * processed sections, chunkMap maps each source to the section keys that cited it, and gate bounds
 * how many provider calls run at once, including calls inside the chapter tasks it is passed to.
 */
class ChapterResultsCoroutine(
    private val sectionsByKey: Map<String, Pair<String, JsonObject>>,
    private val keys: List<String>,
    private val aiaRef: AiaDocumentEditor,
    private val outlineText: JsonObject,
    private val completedRef: AtomicInteger,
    private val totalSections: Int,
    private val topicText: String,
    private val chunkMap: ConcurrentHashMap<String, MutableList<String>>,
    private val projectRef: ConversationSession2,
    private val suffixText: String,
    private val localeText: String,
    private val sectionPromptMap: Map<String, List<SectionRunner.ChapterRecord>>,
    private val prefixText: String,
    private val gate: Semaphore,
    private val systemPromptText: String
) {

    /**
     * Writes every section's draft and pipelines it: while the next section's
     * draft is written, the previous section's chapter task runs concurrently.
     *
     * @return Pair(section texts in order, number of sections rewritten by their chapter task)
     */
    suspend fun runChapters(scope: CoroutineScope): Pair<List<String>, Int> {
        // Holds only sections whose draft came back non-blank, so a position here need not match
        // the key's position in keys.
        val resultList = mutableListOf<String>()
        var rewrittenCount = 0

        // The chapter task of the previous section runs while the next section's draft is written
        var dump2Deferred: Deferred<Triple<Int, String?, List<String>>?>? = null
        // Key of the section whose chapter task is in flight. It is reassigned only after the
        // previous task's result is merged, so the merge still sees the older key.
        var pendingKey: String? = null

        // keys.first() throws NoSuchElementException when keys is empty, so the caller must pass
        // at least one key.
        val firstTitle = sectionsByKey[keys.first()]?.first ?: ""
        val outlineContext = aiaRef.outlineContext(outlineText, firstTitle)

        for (key in keys) {
            // A key absent from sectionsByKey is skipped without touching completedRef, unlike a
            // blank draft below.
            val sectionData = sectionsByKey[key] ?: continue
            val rawTitle = sectionData.first
            val obj = sectionData.second
            // Falls back from brief to title, then to an empty string.
            val brief = obj["brief"]?.jsonPrimitive?.contentOrNull
                ?: obj["title"]?.jsonPrimitive?.contentOrNull ?: ""

            // Chart directive from data_elements, plus a separate fallback directive
            val dataElements: JsonArray? = try {
                // jsonArray throws when data_elements is not an array; the catch turns that into
                // null, as if the field were absent.
                obj["data_elements"]?.jsonArray
            } catch (_: Exception) { null }
            println("[AIA-G] Section $key keys: [${obj.keys.joinToString(", ")}], data_elements=${dataElements?.size ?: "null"}")
            val chartDirective = aiaRef.chartDirective(dataElements, obj)
            val fallbackChart = aiaRef.chartDirectiveFallback(obj)
            if (chartDirective.isBlank()) {
                println("[AIA-G] Section $key: No chart directive (no data_elements, no numeric brief)")
            } else {
                // The label says fallback whenever data_elements is null or empty, although the
                // directive itself still came from chartDirective.
                println("[AIA-G] Section $key: Chart directive from ${if (dataElements?.isNotEmpty() == true) "data_elements" else "fallback"} (${chartDirective.length} chars)")
            }

            // Shown as finished + 1, so after two processed sections the message reads "Section
            // 3/N".
            val finished = completedRef.get()
            aiaRef.report(aiaRef.localize(
                "섹션 생성 %1\$d/%2\$d — %3\$s...",
                "Section %1\$d/%2\$d — %3\$s...",
                finished + 1, totalSections, obj["title"]?.jsonPrimitive?.contentOrNull ?: key
            ))

            // These contexts come from resultList as it stands now. The previous section is still
            // its raw draft here, because its chapter task is merged only after this section is
            // drafted.
            val figures = aiaRef.figures(resultList)
            val previousSummary = aiaRef.previousSummary(resultList)
            val coveredTopics = aiaRef.coveredTopics(topicText, resultList)
            val sectionOutline = aiaRef.sectionOutline(outlineText, key)
            // Build chapter brief: brief text + chart directive + fallback directive + used stats
            val usedStats = aiaRef.usedStats(chunkMap, key)
            val briefBuilder = StringBuilder()
            briefBuilder.append(brief)
            if (chartDirective.isNotBlank()) briefBuilder.append("\n\n").append(chartDirective)
            if (fallbackChart.isNotBlank()) briefBuilder.append("\n\n").append(fallbackChart)
            if (usedStats.isNotBlank()) briefBuilder.append("\n\n## Statistics already used in other sections — do NOT repeat these; if the Bible and this brief give no other figure, write the analysis without numbers — never invent new ones:\n").append(usedStats)
            val fullBrief = briefBuilder.toString()

            // Prepare source evidence for this section and dump it
            val (sourceBundle, totalSourceChars) = aiaRef.sourceSection(obj, projectRef)
            aiaRef.saveDump("$key-0-src.txt", sourceBundle)

            // Without source material, the no-source directive is appended instead
            val convertSuffix = if (sourceBundle.isBlank()) "\n\n" + PromptTemplates.noSourceSectionPrompt() else ""
            val assembledSectionPrompt = "$fullBrief$suffixText" +
                AiaDocumentEditor.mapText(sectionPromptMap, obj) +
                (if (sourceBundle.isBlank()) convertSuffix else "\n\n$sourceBundle") +
                localeText

            // Short sources shrink the target. 420 source chars from 2 sources gives "300-500",
            // while 420 chars with no counted sources gives "600-1200".
            val targetLen = if (totalSourceChars < 500 && aiaRef.sourceCount(obj) > 0) "300-500" else "600-1200"

            // Up to three attempts; retries only after a content filter rejection,
            // with a shortened, neutrally worded prompt
            val maxAttempts = 3
            var lastError: Exception? = null
            var response: LlmResponse? = null
            // A successful call breaks out at once. A failure that isContentFilterError does not
            // flag also ends the loop and leaves response null.
            for (attempt in 1..maxAttempts) {
                try {
                    // Retries add a preface and divide each limit by the attempt number. On
                    // attempt 2 the body keeps 12500 chars, figures 2500 and summary 1500; on
                    // attempt 3 these become 8333, 1666 and 1000. targetLen is passed only on the
                    // first attempt.
                    val prompt = if (attempt == 1) {
                        PromptTemplates.sectionPrompt(
                            key, assembledSectionPrompt, rawTitle,
                            aiaRef.topicDirective(coveredTopics, prefixText),
                            figures, prefixText.take(1000), previousSummary, sectionOutline, outlineContext,
                            projectRef.config().aiaCoverageBoundary ?: "",
                            aiaRef.session?.promptProfile(),
                            targetLen
                        )
                    } else {
                        // The last attempt leaves out the source material
                        val promptBody = if (attempt >= 3) fullBrief + suffixText + "\n\n" + PromptTemplates.noSourceSectionPrompt() else assembledSectionPrompt
                        "IMPORTANT: Use neutral academic language. Avoid emotionally charged terms. Use 'extra-institutional collective action' instead of 'riot/insurrection', 'political radicalism' instead of 'extremism/terrorism', 'ethno-nationalist mobilization' instead of 'white supremacy'. Maintain scholarly objectivity throughout.\n\n" +
                            PromptTemplates.sectionPrompt(
                                key, promptBody.take(25000 / attempt), rawTitle,
                                aiaRef.topicDirective(coveredTopics, prefixText),
                                figures.take(5000 / attempt), prefixText.take(1000), previousSummary.take(3000 / attempt), sectionOutline, outlineContext,
                                projectRef.config().aiaCoverageBoundary ?: "",
                                aiaRef.session?.promptProfile()
                            )
                    }
                    // The last attempt prefers the primary tier provider when one is configured
                    val provider: LlmProvider = if (attempt <= 2) {
                        aiaRef.llmProvider
                    } else {
                        aiaRef.session?.governorState()?.modelTiers()?.primaryProvider ?: aiaRef.llmProvider
                    }
                    // The permit is held for the whole provider call, so drafts and chapter tasks
                    // share one concurrency limit.
                    response = gate.withPermit {
                        // On every attempt, a non-null override replaces the provider chosen
                        // above, and a non-blank SOLTEMEX_AIA_G_MODEL replaces the model.
                        val activeProvider = providerOverride() ?: provider
                        val model = System.getenv("SOLTEMEX_AIA_G_MODEL")?.takeIf { it.isNotBlank() } ?: aiaRef.model
                        activeProvider.call(
                            LlmRequest(
                                action = LlmAction.COMPLETE,
                                prompt = prompt,
                                model = model,
                                maxTokens = 8000,
                                systemPrompt = PromptTemplates.chunkSystemPrompt(systemPromptText),
                                tag = "AIA_G_CHUNK"
                            )
                        )
                    }
                    break
                } catch (e: Exception) {
                    // Rethrows if this coroutine was cancelled, so cancellation is never counted
                    // as a failed attempt or retried.
                    currentCoroutineContext().ensureActive()
                    lastError = e
                    if (isContentFilterError(e.message) && attempt < maxAttempts) {
                        println("[AIA-G] Section $key content filter on attempt $attempt, retrying with desensitized prompt...")
                        // The wait grows with the attempt: 1 s after the first rejection, 2 s
                        // after the second.
                        delay(1000L * attempt)
                    } else {
                        break
                    }
                }
            }
            // When every attempt failed, an empty response takes its place, so the blank check
            // below skips the section.
            val sectionResponse = response ?: run {
                println("[AIA-G] Section $key generation failed: ${lastError?.message?.take(200)}")
                LlmResponse("", "error", LlmUsage(0, 0, 0))
            }

            // A skipped section still counts toward completedRef, so the progress count advances
            // past sections that were dropped.
            if (sectionResponse.content.isBlank()) {
                println("[AIA-G] Section $key 은 빼고 진행")
                completedRef.incrementAndGet()
                continue
            }
            // Only the cleaned text is kept and dumped; the raw response content is discarded.
            resultList.add(aiaRef.cleanSectionText(sectionResponse.content))
            aiaRef.saveDump("$key-1-g", resultList.last())
            val done = completedRef.incrementAndGet()
            aiaRef.publishStatus("active", buildJsonObject {
                put("phase", JsonPrimitive("G"))
                put("isPresentation", JsonPrimitive(aiaRef.isPresentation))
                put("completedSections", JsonPrimitive(done))
                put("totalSections", JsonPrimitive(totalSections))
            })
            // Checked after each drafted section, so an abort takes effect between sections. The
            // exception leaves runChapters without awaiting the chapter task still in flight.
            if (aiaRef.isAbortRequested()) {
                throw CancellationException("user abort via intervention")
            }

            // Wait for the previous section's chapter task and merge its result
            dump2Deferred?.await()?.let { prev ->
                val (prevIndex, prevText, dump2Citations) = prev
                // A null text means the chapter task kept the draft; only replacements count
                // toward rewrittenCount.
                if (prevText != null) {
                    resultList[prevIndex] = prevText
                    rewrittenCount++
                }
                // pendingKey is set before every launch, so the s-index name is only a fallback.
                val prevKey = pendingKey ?: "s-$prevIndex"
                // Each citation appends the key. A source cited by several sections lists all of
                // them, and a source repeated in one task's list is added once per repeat.
                for (src in dump2Citations) {
                    chunkMap.computeIfAbsent(src) { mutableListOf() }.add(prevKey)
                }
            }

            // Start the chapter task for the current section
            val index = resultList.size - 1
            // index is the slot of the draft just added, which this section's chapter task result
            // may overwrite.
            val draftText = resultList[index]
            // Context for the chapter task covers only the sections before this one, and every
            // earlier rewrite has already been merged into resultList by now.
            val priorTopics = aiaRef.coveredTopics(topicText, resultList.subList(0, index))
            val priorFigures = aiaRef.figures(resultList.subList(0, index))
            val priorSummary = aiaRef.previousSummary(resultList.subList(0, index))
            pendingKey = key
            // Launched in the caller's scope. Any exception it throws is rethrown by the await on
            // the next pass or after the loop.
            dump2Deferred = scope.async {
                aiaRef.chapterTask(index, key, assembledSectionPrompt, rawTitle, draftText, priorTopics, priorFigures, priorSummary, prefixText, systemPromptText, outlineText, totalSections, gate, outlineContext, chunkMap, projectRef)
            }
        }

        // Wait for final chapter
        dump2Deferred?.await()?.let { prev ->
            val (prevIndex, prevText, dump2Citations) = prev
            // Same merge as inside the loop, applied to the last section's chapter task, which
            // nothing else awaits.
            if (prevText != null) {
                resultList[prevIndex] = prevText
                rewrittenCount++
            }
            val prevKey = pendingKey ?: "s-$prevIndex"
            for (src in dump2Citations) {
                chunkMap.computeIfAbsent(src) { mutableListOf() }.add(prevKey)
            }
        }

        // Holds the final text of each rewritten section and the draft otherwise, in keys order,
        // with dropped sections left out.
        return Pair(resultList, rewrittenCount)
    }

}
