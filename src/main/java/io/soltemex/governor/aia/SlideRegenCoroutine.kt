/*
 * Regenerates the HTML for one slide group named by a verification verdict. The group's slide JSON
 * is rendered as text, followed by either a demand to fill nearly empty slides or the verdict's
 * fix instructions. This feeds a slide prompt sent to the editor's LLM provider, with a variant
 * CSS system prompt. The prompt and response go to formatSwatch before the HTML is extracted and
 * returned paired with the verdict index.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun runSuspend(
    slideGroups: List<List<JsonElement>>,
    verdict: VerifyResult,
    fallbackTexts: List<String>,
    editor: AiaDocumentEditor,
    srcText: String,
    blobLimitedSrc: String,
    v: Int,
    activeVariant: String,
): Pair<Int, String> {
        // With no group at this index, the fallback text is returned unchanged; fallbackTexts must
        // then cover that index or this throws.
        val group = slideGroups.getOrNull(verdict.index) ?: return verdict.index to fallbackTexts[verdict.index]

        // Build slide JSON text for LLM context
        val slideText = buildString {
            for (sj in group) {
                val obj = sj.jsonObject
                val slideNum = obj["slide_number"]?.jsonPrimitive?.contentOrNull ?: "?"
                appendLine("### Slide $slideNum")
                val st = obj["slide_type"]?.jsonPrimitive?.contentOrNull ?: "so-content-slide"
                appendLine("- Type: $st")
                val vt = editor.jsonToText(obj["variant"])
                // Skips variants that are empty or that render as the text "null".
                if (!vt.isNullOrEmpty() && vt != "null") appendLine("- Variant: $vt")
                append(editor.jsonObjectToText(obj))
                appendLine()
            }
        }

        val instructions = if (verdict.nearlyEmpty)
            "\n\nCRITICAL: The previous generation produced nearly empty slides. You MUST fill each slide with substantial content."
        else
            "\n\n## Revision Instructions\n${verdict.fixInstructions}"

        // Source texts are capped at 6000 and 8000 characters, and the slide label is 1-based, so
        // index 2 becomes "3".
        val issueFixerPrompt = PromptTemplates.slideHtmlPrompt(
            slideText + instructions,
            srcText.take(6000), blobLimitedSrc.take(8000), "", "${verdict.index + 1}", v, editor.context?.lastError)

        val cssOverride = PromptTemplates.slideChunkCssPrompt(activeVariant)

        val resp = editor.llmProvider.call(LlmRequest(
            action = LlmAction.COMPLETE, message = issueFixerPrompt,
            locale = editor.locale, maxTokens = 12000, systemPrompt = cssOverride,
            fixtureKey = if (verdict.nearlyEmpty) "AIA_V_SLIDE_EMPTY_REGEN" else "AIA_V_SLIDE_REGEN"))

        editor.formatSwatch("s3-regen-${verdict.index + 1}.txt",
            "## PROMPT\n$slideText$instructions\n\n## RESPONSE\n${resp.content}")
        val fixedParsed = ResponseParser.extractHtml(resp.content)
        return verdict.index to fixedParsed
}
