/*
 * Captures every input for one chapter's section request and, when invoked, forwards them to the
 * editor's fetchPageBlocks together with the session's coverage boundary. The result is a triple
 * of an Int, a String and a list of strings, returned exactly as fetchPageBlocks produces it.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

internal class ChapterCoverageTask(
    private val editor: AiaDocumentEditor,
    private val chapterIndex: Int,
    private val sectionKey: String,
    private val outlineText: String,
    private val contextText: String,
    private val summaryText: String?,
    private val sectionPrompt: String,
    private val budgetTier: String,
    private val prefixText: String?,
    private val styleText: String?,
    private val templateText: String?,
    private val sourceJson: JsonObject?,
    private val maxAttempts: Int,
    private val requestLimiter: Semaphore,
    private val modelName: String,
    private val sourceCache: ConcurrentHashMap<String, List<String>>,
    private val session: ConversationSession2
) {

            suspend fun invoke(scope: CoroutineScope): Triple<Int, String, List<String>> {
                // A null aiaCoverageBoundary in the draft spec becomes an empty string, so
                // fetchPageBlocks always gets a non-null boundary; it is read at invoke time, not
                // at construction.
                val coverageBoundary = session.draftSpec.aiaCoverageBoundary.orEmpty()

                return editor.fetchPageBlocks(
                        chapterIndex, sectionKey, outlineText, contextText,
                        summaryText, sectionPrompt, budgetTier, prefixText, styleText,
                        templateText, sourceJson, maxAttempts, requestLimiter,
                        modelName, sourceCache, coverageBoundary
                    )
            }
        }
