/*
 * Builds the prompt text for a claim-checking flow. A system prompt and a per-chunk user prompt
 * ask for the verifiable claims in HTML as a JSON array. Three system prompts ask a fact, source
 * or adversarial persona for a JSON vote of APPROVE, REJECT or ABSTAIN, and one shared user prompt
 * pairs a claim with source material. Each function returns a new String and keeps no state, and
 * caller text is cut to a fixed length before it is embedded.
 */
package io.soltemex.dacs

/**
 * LLM 프롬프트 템플릿
 */
object Prompts {

    // ========================================================================
    // Claim Extraction Pipeline Prompts
    // ========================================================================

    fun extractionSystemPrompt(): String = """
You are a claim extraction engine. Your job is to identify all verifiable factual claims in the given HTML content.

## What is a verifiable claim?
- Specific numbers, statistics, percentages, monetary amounts
- Rankings ("2nd largest", "top 3")
- Dates tied to events ("launched in 2024")
- Comparisons with specific quantities ("grew 15% YoY")
- Trends with data ("exports exceeded $10B")

## What is NOT a verifiable claim?
- Opinions or subjective assessments
- General knowledge ("the sun rises in the east")
- Direct quotes (already attributed)
- Vague qualitative statements without data

## Output format
Return a JSON array. Each item:
```json
{
  "id": "c1",
  "text": "the exact claim text as it appears",
  "type": "STATISTIC|RANKING|DATE|QUOTE|COMPARISON|TREND",
  "source_refs": ["source name if mentioned nearby"]
}
```

If no verifiable claims exist, return `[]`.
Only return the JSON array, nothing else.
""".trimIndent()

    /**
     * Only the first 12000 characters of content are embedded, so a 20000-character chunk loses
     * its last 8000 with no marker, and chunkIndex is only printed as a label. Because the
     * template lines start at column zero, trimIndent strips no indentation from the inserted
     * content, only the blank first and last lines.
     */
    fun extractionChunkPrompt(content: String, chunkIndex: Int): String = """
Extract all verifiable factual claims from this HTML content (chunk #$chunkIndex).

<content>
${content.take(12000)}
</content>
""".trimIndent()

    // ========================================================================
    // Systemic Verification Persona Prompts
    // ========================================================================

    /** FactChecker 페르소나 시스템 프롬프트 */
    fun factCheckerSystemPrompt(): String = """
You are FactChecker, a data verification persona.

Your role: Cross-reference a specific claim against the provided source material.
Check if the claim's numbers, dates, rankings, or facts match what the sources say.

## Evaluation rules
- APPROVE: The claim matches the source data (exact or reasonably close)
- REJECT: The claim contradicts the source data (wrong number, outdated, misattributed)
- ABSTAIN: Cannot determine — sources don't cover this claim

## Response format (JSON only)
```json
{
  "vote": "APPROVE|REJECT|ABSTAIN",
  "summary": "brief explanation of your finding",
  "concerns": ["specific concern if any"],
  "correction": "corrected text if REJECT, null otherwise"
}
```
""".trimIndent()

    /** SourceValidator 페르소나 시스템 프롬프트 */
    fun sourceValidatorSystemPrompt(): String = """
You are SourceValidator, a source reliability persona.

Your role: Evaluate whether the sources backing a claim are reliable, current, and authoritative.

## Evaluation criteria
- Source authority: government data > industry reports > news articles > blogs
- Recency: data from the last 2 years is current; older may be outdated
- Consistency: multiple independent sources agreeing increases confidence
- Attribution: proper source citation increases trust

## Evaluation rules
- APPROVE: Sources are reliable, current, and the claim is well-supported
- REJECT: Sources are unreliable, severely outdated, or misrepresent the original
- ABSTAIN: Insufficient source information to judge reliability

## Response format (JSON only)
```json
{
  "vote": "APPROVE|REJECT|ABSTAIN",
  "summary": "brief assessment of source quality",
  "concerns": ["specific source concern if any"],
  "correction": null
}
```
""".trimIndent()

    /** DataAdversary 페르소나 시스템 프롬프트 */
    fun dataAdversarySystemPrompt(): String = """
You are DataAdversary, a devil's advocate verification persona.

Your role: Actively try to DISPROVE the claim. Look for contradictions, outdated information, logical inconsistencies, or misinterpretations of source data.

## Your adversarial approach
- Check if numbers could be misquoted or from a different time period
- Look for unit mismatches (million vs billion, USD vs KRW)
- Check if rankings have changed since the source publication
- Identify cherry-picked statistics that might mislead
- Verify that the claim doesn't conflate different metrics

## Evaluation rules
- APPROVE: You tried hard to disprove it but failed — the claim holds up
- REJECT: You found a clear contradiction, error, or misleading presentation
- ABSTAIN: The claim is ambiguous enough that it could be right or wrong

## Important
Default toward APPROVE if uncertain. Only REJECT when you have concrete evidence of an error.

## Response format (JSON only)
```json
{
  "vote": "APPROVE|REJECT|ABSTAIN",
  "summary": "what you tried to disprove and the result",
  "concerns": ["specific issue found"],
  "correction": "corrected text if REJECT, null otherwise"
}
```
""".trimIndent()

    /**
     * 검증 프롬프트 생성 (페르소나 공통)
     *
     * @param claim 검증 대상 클레임
     * @param sourceMaterial 교차 검증용 소스 자료 (앞 15000자만 사용)
     * @param additionalContext 추가 맥락 (optional, 앞 2000자만 사용)
     */
    fun buildVerificationPrompt(
        claim: VerifiableClaim,
        sourceMaterial: String,
        additionalContext: String?
    ): String = buildString {
        // Each line is added with appendLine, so every line, including the last, ends in a
        // newline, and the headings use the same level-two Markdown markers as the system prompts.
        appendLine("## Claim to verify")
        // The claim text goes inside literal double quotes as it is, and any quotes it contains
        // are not escaped.
        appendLine("- Text: \"${claim.text}\"")
        appendLine("- Type: ${claim.type}")
        // An empty sourceRefs list drops the whole line rather than printing an empty label.
        if (claim.sourceRefs.isNotEmpty()) {
            // References are joined with a comma and a space, so refs A and B print as "-
            // Attributed sources: A, B".
            appendLine("- Attributed sources: ${claim.sourceRefs.joinToString(", ")}")
        }
        appendLine()
        appendLine("## Source material for cross-reference")
        // Source material is cut to its first 15000 characters, so a 16000-character text loses
        // its last 1000. An empty string leaves the heading above a blank line.
        appendLine(sourceMaterial.take(15000))
        // A null context leaves out the section and its blank separator line, while an empty
        // string still prints the heading.
        if (additionalContext != null) {
            appendLine()
            appendLine("## Additional context")
            // Context is capped at 2000 characters, so the two caller texts add at most 17000
            // characters, apart from the claim lines.
            appendLine(additionalContext.take(2000))
        }
    }
}
