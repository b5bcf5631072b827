/*
 * Checks one slide and returns a VerifyResult. A slide with no spec is skipped, and excluded HTML
 * is marked eliminated. Any other slide has its spec, HTML and source text sent to an LLM
 * evaluation prompt, and the parsed verdict is turned into the result.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.JsonElement

/**
 * Verify a single slide via LLM call.
 */
internal suspend fun runSlideVerifyTask(
    specs: List<List<JsonElement>>,
    index: Int,
    editor: AiaDocumentEditor,
    slideHtmls: List<String>,
    sourceText: String,
): VerifyResult {
    // A missing spec at this index means no check is made, so the slide is neither eliminated nor
    // revised.
    val spec = specs.getOrNull(index) ?: return VerifyResult(
        index = index, eliminated = false, revise = false,
    )
    // Unlike specs, slideHtmls is indexed directly and throws if the index is out of range.
    val html = slideHtmls[index]
    if (AiaDocumentEditor.isExcluded(editor, html)) {
        return VerifyResult(index = index, eliminated = true, revise = true)
    }
    val specStr = spec.joinToString("\n") { SlideSpecFormatter.format(it) }
    val verifyProvider = AiaDocumentEditor.getLlmProvider(editor)
    // The slide number is 1-based, HTML and source text are truncated to 15,000 and 6,000
    // characters, and the reply is capped at 1500 tokens.
    val verifyRequest = LlmRequest(
        action = LlmAction.COMPLETE,
        prompt = PromptTemplates.Defaults.slideEvaluatePrompt(
            slideNumber = "${index + 1}",
            slideSpec = specStr,
            slideContent = html.take(15_000),
            sourceText = sourceText.take(6_000),
            vlmObservations = "",
        ),
        locale = AiaDocumentEditor.getLocale(editor),
        maxTokens = 1500,
        systemPrompt = PromptTemplates.Defaults.slideGatesChunkPrompt(),
        eventCode = "AIA_V_SLIDE",
    )
    val verifyResp = verifyProvider.call(verifyRequest)
    val verdict = AiaDocumentEditor.loadSchema(editor, verifyResp.content)
    return VerifyResult(
        index = index,
        eliminated = false,
        revise = verdict.revise,
        revisionInstructions = verdict.revisionInstructions,
        scores = verdict.scores,
    )
}
