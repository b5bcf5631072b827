/*
 * Regenerates slides concurrently by launching one SlideRegenCoroutine per verify result in the
 * receiver scope. Every task shares the same specs, HTML list, editor, source text and brief.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonElement

/**
 * Launches one async task per verify result and awaits all of them in order.
 */
private suspend fun CoroutineScope.runAsync(
    verifyResults: List<VerifyResult>,
    slideSpecs: List<List<JsonElement>>,
    slideHtmls: List<String>,
    editor: AiaDocumentEditor,
    sourceText: String,
    designBrief: String,
    slideCount: Int,
    locale: String,
): List<Pair<Int, String>> {
    val jobs = verifyResults.map { vr ->
        async {
            SlideRegenCoroutine(
                slideSpecs, vr, slideHtmls, editor,
                sourceText, designBrief, slideCount, locale,
            ).runSuspend()
        }
    }
    // Awaiting in list order means the returned pairs line up with verifyResults, whatever order
    // the tasks finish in.
    return jobs.map { it.await() }
}
