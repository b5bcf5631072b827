/*
 * Verifies every slide concurrently, with one async runSlideVerifyTask per HTML index, and returns
 * the results in slide order.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonElement

/**
 * Launch async slide verification using coroutines.
 */
private suspend fun CoroutineScope.runAsync(
    slideHtmls: List<String>,
    slideSpecs: List<List<JsonElement>>,
    editor: AiaDocumentEditor,
    sourceText: String,
): List<VerifyResult> {
    // Indices come from slideHtmls, so any slides beyond the end of slideSpecs come back neither
    // eliminated nor revised.
    val jobs = slideHtmls.indices.map { index ->
        async { runSlideVerifyTask(slideSpecs, index, editor, slideHtmls, sourceText) }
    }
    return jobs.map { it.await() }
}
