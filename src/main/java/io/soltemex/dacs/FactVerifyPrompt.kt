/*
 * Supplies the fixed prompt text for a claim-verification pipeline: one system prompt that asks an
 * LLM to pull checkable factual claims out of HTML as a JSON array, and three persona system
 * prompts (fact checking, source reliability, adversarial disproof) that each ask for a JSON vote
 * of APPROVE, REJECT or ABSTAIN. The user-message builders pair with these prompts. The extraction
 * message embeds one HTML chunk cut to 12000 characters. The verification message embeds a single
 * VerifiableClaim with its source text and optional context. Every function builds a new string on
 * each call and shares no state, so calls can come in any order.
 */
package io.soltemex.dacs

/**
 * FactVerifyPrompt — Hallucination Defense 전용 프롬프트
 *
 * 3개 Phase의 프롬프트를 한 곳에서 관리한다:
 * 1. CLAIM_EXTRACT: HTML에서 검증 가능한 사실 주장을 추출
 * 2. FACT_CHECK: 주장 vs 소스 대조 → APPROVE/REJECT/ABSTAIN
 * 3. SOURCE_VALIDATE: 소스 자체의 신뢰성 검증
 *
 * DACS Persona 프롬프트는 PromptResource로 외부화됨.
 * 이 Hallucination 전용 프롬프트는 객체 리터럴 패턴 유지.
 */
object FactVerifyPrompt {

    // ═══════════════════════════════════════════════════════════
    // Phase 1: Claim Extraction
    // ═══════════════════════════════════════════════════════════

    /**
     * LLM이 HTML 콘텐츠에서 검증 가능한 주장을 추출하도록 하는 시스템 프롬프트
     */
    fun claimExtractionSystem(): String = """
You are a claim extraction engine. Your job is to identify all verifiable factual claims in the given HTML content.

## What is a verifiable claim?
- Specific numbers, statistics, percentages, monetary amounts
- Rankings ("2nd largest", "top 3")
- Dates tied to events ("launched in 2024")
- Comparisons with specific quantities ("grew 15% YoY")
- Trends with data ("exports exceeded \$10B")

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
     * 사용자 메시지: 추출할 HTML 콘텐츠 전달
     */
    fun claimExtractionUser(chunkHtml: String, chunkIndex: Int): String = """
Extract all verifiable factual claims from this HTML content (chunk #$chunkIndex).

<content>
${chunkHtml.take(12000)}
</content>
    """.trimIndent()

    // ═══════════════════════════════════════════════════════════
    // Phase 2: Fact-Checking
    // ═══════════════════════════════════════════════════════════

    /**
     * FactChecker 페르소나 시스템 프롬프트
     */
    fun factCheckerSystem(): String = """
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

    /**
     * SourceValidator 페르소나 시스템 프롬프트
     */
    fun sourceValidatorSystem(): String = """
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

    /**
     * DataAdversary 페르소나 시스템 프롬프트
     */
    fun dataAdversarySystem(): String = """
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
     * Verification 라운드 사용자 메시지: 주장 + 소스 텍스트 전달
     */
    fun verifyClaimUser(
        claim: VerifiableClaim,
        sourcesText: String,
        context: String?
    ): String = buildString {
        // The message is built as Markdown-style sections in a fixed order: the claim first, then
        // the source material, then optional context.
        appendLine("## Claim to verify")
        // The claim text is placed inside literal double quotes with no escaping, so a quote
        // character inside the claim appears unchanged.
        appendLine("- Text: \"${claim.text}\"")
        appendLine("- Type: ${claim.type}")
        // The attribution line appears only when sourceRefs has at least one entry, so an empty
        // list adds no bare "Attributed sources:" line. For example, ["A", "B"] gives "-
        // Attributed sources: A, B".
        if (claim.sourceRefs.isNotEmpty()) {
            appendLine("- Attributed sources: ${claim.sourceRefs.joinToString(", ")}")
        }
        // This blank line keeps the claim block visually separate from the next heading.
        appendLine()
        appendLine("## Source material for cross-reference")
        // take(15000) keeps at most the first 15000 characters of the sources, and shorter text
        // passes through whole. Empty sourcesText still produces the heading followed by an empty
        // line.
        appendLine(sourcesText.take(15000))
        // The context section is skipped only for null. An empty but non-null context still adds
        // the heading with an empty line under it.
        if (context != null) {
            appendLine()
            appendLine("## Additional context")
            // Context is capped at 2000 characters. At most this gives 15000 source characters
            // plus 2000 context characters, plus the uncapped claim text and refs.
            appendLine(context.take(2000))
        }
    }
}
