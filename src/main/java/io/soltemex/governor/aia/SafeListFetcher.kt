package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2
import kotlinx.coroutines.CoroutineScope

/**
 * Safely fetches the numeric fact list for the given items.
 *
 * On any [Throwable], prints an `[AIA-NUM]` diagnostic line and returns an
 * empty list.
 *
 * @param items The element descriptors.
 * @param caller The completion call passed on to the auditor.
 * @param owner The [AiaDocumentEditor] that builds the intent and document text.
 * @param session The active [ConversationSession2].
 */
private class SafeListFetcher(
    private val items: List<String>,
    private val caller: suspend (String, String, Int, String) -> String,
    private val owner: AiaDocumentEditor,
    private val session: ConversationSession2
) {
    /**
     * Runs the fetch, catching any failure.
     *
     * @param scope The coroutine scope the fetch runs in.
     * @return The [NumericClaimAuditor.Fact] list, or empty on failure.
     */
    suspend fun runSafely(scope: CoroutineScope): List<NumericClaimAuditor.Fact> =
        try {
            // A missing intent falls back to an empty string.
            NumericClaimAuditor.extractFacts(
                items,
                caller,
                PromptTemplates.Defaults.numFactsSystemPrompt(),
                intentSummary = AiaDocumentEditor.formatIntent(owner, session.draftSpec.intent ?: ""),
                documentText = AiaDocumentEditor.formatPageLabel(owner, session, 20000)
            )
        } catch (e: Throwable) {
            // Catching Throwable also catches CancellationException, so a cancelled fetch ends up
            // here as well.
            println("[AIA-NUM] 값표 실패: ${e.message}")
            // Callers get the same empty list for a failure and for no facts found, so the two
            // can't be told apart.
            emptyList()
        }
}
