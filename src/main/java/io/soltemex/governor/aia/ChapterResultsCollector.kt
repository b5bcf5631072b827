/*
 * Runs one ChapterGroupTask per chapter key list concurrently in the given scope and merges their
 * outputs into mutable state owned by the caller. All tasks share the same editor, request
 * limiter, source cache, counter and session instances. Results are folded in afterward: each
 * task's returned keys are appended to chapterKeys and its returned count is added to charTotal.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

internal class ChapterResultsCollector(
    private val chapterLists: List<List<String>>,
    private val chapterKeys: MutableList<String>,
    private val charTotal: Ref.IntRef,
    private val sectionMap: Map<String, Pair<String, JsonObject?>>,
    private val editor: AiaDocumentEditor,
    private val sourceJson: JsonObject?,
    private val counter: AtomicInteger,
    private val maxAttempts: Int,
    private val prefixText: String?,
    private val sourceCache: ConcurrentHashMap<String, List<String>>,
    private val session: ConversationSession2,
    private val styleText: String?,
    private val templateText: String?,
    private val recordsByKey: Map<String, List<SectionRunner.ChapterRecord>>,
    private val modelName: String,
    private val requestLimiter: Semaphore,
    private val languageText: String?
) {
    suspend fun invoke(
        scope: CoroutineScope
    ) {
        // Every async is started before any await, so all groups run at once; an empty
        // chapterLists leaves chapterKeys and charTotal untouched.
        val deferreds = chapterLists.map { chapterKeyList ->
            scope.async {
                ChapterGroupTask(
                    sectionMap, chapterKeyList, editor, sourceJson, counter,
                    maxAttempts, prefixText, sourceCache, session, styleText,
                    templateText, recordsByKey, modelName, requestLimiter, languageText
                ).invoke(this)
            }
        }
        // 목록 순서대로 결과를 기다리며 키와 글자 수를 합산
        deferreds.forEach { deferred ->
            val result = deferred.await()
            chapterKeys.addAll(result.first)
            charTotal.element += result.second
        }
    }
}
