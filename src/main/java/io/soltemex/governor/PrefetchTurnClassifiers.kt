/*
 * Runs the governor's turn classifications concurrently and collects each answer into a map keyed
 * by prompt key. Every classifier entry, plus a target-switch check when text is non-null, becomes
 * one async call, and the coroutine scope awaits them all together.
 */
package io.soltemex.governor

import io.soltemex.hlw.store.ZoneIdResolver
import java.time.ZonedDateTime
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class PrefetchTurnClassifiers(
    private val text: String?,
    private val session: ChatSession,
    private val classifiers: List<Triple<String, List<String>, Pair<String, String>>>,
    private val governor: ConversationalGovernor,
    private val prompt: String,
) {
    suspend operator fun invoke(): Map<String, String> = coroutineScope {
        val preClassifyText = text
        val skipSwitchClassify = preClassifyText == null
        // With null text the switch check never runs, so it adds nothing to the map.
        val targetSwitchDeferred = if (skipSwitchClassify) null else async {
            val hint = governor.switchHint(preClassifyText)
            "LLM_CLASSIFY_TARGET_SWITCH" to governor.classifyTurn(
                "LLM_CLASSIFY_TARGET_SWITCH", listOf("SWITCH", "SAME"), prompt, session, "SAME", appendix = hint
            )
        }
        val tz = ZoneIdResolver.resolve(session.timeZone())
        val todayDate = ZonedDateTime.now(tz).toLocalDate()
        val classifierDeferreds = classifiers.map { (promptKey, types, promptAndDefault) ->
            async {
                // Only the live-data classifier gets the session's current local date.
                val appendix = if (promptKey == "LLM_CLASSIFY_LIVE_DATA") "Today's date: $todayDate" else null
                promptKey to governor.classifyTurn(promptKey, types, promptAndDefault.first, session, promptAndDefault.second, appendix = appendix)
            }
        }
        // The switch result comes last, so toMap lets it override a classifier with the same key.
        val allDeferreds = classifierDeferreds + listOfNotNull(targetSwitchDeferred)
        allDeferreds.awaitAll().toMap()
    }
}
