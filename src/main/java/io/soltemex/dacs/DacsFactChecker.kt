/*
 * Checks one claim against source text, with the effort set by the claim's risk class: an
 * automatic pass, a character-bigram overlap rule, one model call, or three model calls run
 * concurrently. Model replies become FactOpinion objects, parsed as JSON or, failing that, by
 * keyword sniffing. Opinions are turned into votes for the consensus strategy, and the result is
 * mapped to a verdict with a fixed confidence. A correction travels inside the opinion summary as
 * a "[correction: ...]" suffix, so buildVerdict depends on the exact format that parseOpinion
 * writes.
 */
package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DacsFactChecker(
    private val provider: LlmProvider,
    private val model: String,
    aggregator: ConsensusStrategy = DefaultConsensusDeriver()
) : FactVerifier2 {

    private val aggregator = aggregator

    override suspend fun verify(
        claim: VerifiableClaim,
        sourceText: String,
        sourceContext: String?
    ): FactVerdict {
        // Only WARNING and CRITICAL claims reach the provider; INFO and CAUTION are decided
        // locally with no network call.
        return when (RiskAssessor.classify(claim)) {
            RiskLevel2.INFO -> autoVerdict(claim)
            RiskLevel2.CAUTION -> keywordVerdict(claim, sourceText)
            RiskLevel2.WARNING -> verifySingle(claim, sourceText, sourceContext)
            RiskLevel2.CRITICAL -> verifyParallel(claim, sourceText, sourceContext)
        }
    }

    private fun autoVerdict(claim: VerifiableClaim): FactVerdict =
        FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = FactVerdict2.VERIFIED.name,
            confidence = 1.0,
            sourceRefs = claim.sourceRefs,
            opinions = listOf(
                FactOpinion("AUTO", "APPROVE", "Direct quote or attributed fact — auto-verified")
            )
        )

    /**
     * Confidence here is the raw overlap fraction, not one of the fixed levels used by
     * buildVerdict.
     */
    private fun keywordVerdict(claim: VerifiableClaim, sourceText: String): FactVerdict {
        val claimLower = claim.text.lowercase()
        val sourceLower = sourceText.lowercase()
        val claimBigrams = claimLower.bigrams()
        val sourceBigrams = sourceLower.bigrams()
        // Example: claim "ab cd" reduces to "abcd", giving {ab, bc, cd}, and source "abc" gives
        // {ab, bc}, so overlap is 2/3 ≈ 0.67 and the verdict is VERIFIED. A claim with fewer than
        // two letters or digits has no bigrams and scores 0.0.
        val overlap = if (claimBigrams.isNotEmpty()) {
            claimBigrams.count { it in sourceBigrams }.toDouble() / claimBigrams.size
        } else 0.0
        // Any overlap below 0.5 ends as UNCERTAIN, and the opinion then votes ABSTAIN.
        val verdict = when {
            overlap >= 0.5 -> FactVerdict2.VERIFIED
            overlap >= 0.2 -> FactVerdict2.UNCERTAIN
            else -> FactVerdict2.UNCERTAIN
        }
        return FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = verdict.name,
            confidence = overlap.coerceIn(0.0, 1.0),
            sourceRefs = claim.sourceRefs,
            opinions = listOf(
                FactOpinion("RULE", if (verdict == FactVerdict2.VERIFIED) "APPROVE" else "ABSTAIN",
                    "Rule-based keyword match: ${(overlap * 100).toInt()}% overlap")
            )
        )
    }

    private suspend fun verifySingle(
        claim: VerifiableClaim,
        sourceText: String,
        sourceContext: String?
    ): FactVerdict {
        val opinion = askOpinion("FACT_CHECKER", Prompts.factCheckerSystemPrompt(), claim, sourceText, sourceContext)
        // The second component returned by the strategy is ignored here.
        val (consensus, _) = aggregator.evaluate(listOf(opinion.toVoteRecord()))
        return buildVerdict(claim, consensus, listOf(opinion))
    }

    private suspend fun verifyParallel(
        claim: VerifiableClaim,
        sourceText: String,
        sourceContext: String?
    ): FactVerdict {
        // awaitAll returns opinions in the order the personas are listed. askOpinion catches
        // failures itself, so one failed persona adds an ABSTAIN rather than cancelling the other
        // two.
        val opinions = coroutineScope {
            val personas = listOf(
                async { askOpinion("FACT_CHECKER", Prompts.factCheckerSystemPrompt(), claim, sourceText, sourceContext) },
                async { askOpinion("SOURCE_VALIDATOR", Prompts.sourceValidatorSystemPrompt(), claim, sourceText, sourceContext) },
                async { askOpinion("DATA_ADVERSARY", Prompts.dataAdversarySystemPrompt(), claim, sourceText, sourceContext) }
            )
            personas.awaitAll()
        }
        val (consensus, _) = aggregator.evaluate(opinions.map { it.toVoteRecord() })
        return buildVerdict(claim, consensus, opinions)
    }

    private suspend fun askOpinion(
        persona: String,
        systemPrompt: String,
        claim: VerifiableClaim,
        sourceText: String,
        sourceContext: String?
    ): FactOpinion {
        // Any failure in the request or the parse becomes an ABSTAIN opinion, with the message cut
        // to 100 characters.
        return try {
            val prompt = Prompts.buildVerificationPrompt(claim, sourceText, sourceContext)
            val request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = model,
                maxTokens = 800,
                timeoutMs = 30000L,
                systemPrompt = systemPrompt,
                perfTag = "FACT_DACS_$persona"
            )
            val response = provider.call(request)
            parseOpinion(persona, response.content)
        } catch (e: Exception) {
            FactOpinion(persona, "ABSTAIN", "Evaluation failed: ${e.message?.take(100)}")
        }
    }

    private fun parseOpinion(persona: String, text: String): FactOpinion {
        return try {
            val json = Json.parseToJsonElement(extractJson(text)).jsonObject
            // The vote is uppercased so that Vote.valueOf, which is case-sensitive, can match it
            // in toVoteRecord.
            val vote = json["vote"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "ABSTAIN"
            val summary = json["summary"]?.jsonPrimitive?.contentOrNull ?: ""
            // A concerns field that is not an array yields an empty list instead of discarding the
            // whole opinion.
            val concerns = try {
                json["concerns"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
            } catch (_: Exception) { emptyList() }
            val correction = json["correction"]?.jsonPrimitive?.contentOrNull
            FactOpinion(
                persona = persona,
                vote = vote,
                summary = if (correction != null) "$summary [correction: $correction]" else summary,
                concerns = concerns
            )
        } catch (e: Exception) {
            // "reject" is checked first, so a reply that contains both words counts as REJECT.
            val lower = text.lowercase()
            val vote = when {
                "reject" in lower -> "REJECT"
                "approve" in lower -> "APPROVE"
                else -> "ABSTAIN"
            }
            FactOpinion(persona, vote, text.take(200))
        }
    }

    private fun extractJson(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // "ok {\"vote\":\"APPROVE\"} end" yields the braced span. Text with no braces yields "{}",
        // which parses to an empty object and so gives an ABSTAIN vote with an empty summary.
        return if (start >= 0 && end > start) text.substring(start, end + 1) else "{}"
    }

    private fun buildVerdict(
        claim: VerifiableClaim,
        consensus: Consensus2,
        opinions: List<FactOpinion>
    ): FactVerdict {
        val verdict = when (consensus) {
            Consensus2.YES -> FactVerdict2.VERIFIED
            Consensus2.NO -> FactVerdict2.FALSE
            Consensus2.REVISION -> FactVerdict2.UNCERTAIN
        }
        val corrections = opinions.mapNotNull { op ->
            val idx = op.summary.indexOf("[correction: ")
            // 13 is the length of "[correction: ". trimEnd strips every trailing ']', including
            // any that belong to the correction text itself.
            if (idx >= 0) op.summary.substring(idx + 13).trimEnd(']') else null
        }
        // When several personas offer corrections, only the first one in opinion order is kept.
        return FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = verdict.name,
            confidence = when (verdict) {
                // Confidence is fixed for each verdict and does not reflect how many personas
                // agreed.
                FactVerdict2.VERIFIED -> 0.9
                FactVerdict2.UNCERTAIN -> 0.5
                FactVerdict2.FALSE -> 0.1
            },
            sourceRefs = claim.sourceRefs,
            correction = corrections.firstOrNull(),
            opinions = opinions
        )
    }

    private fun FactOpinion.toVoteRecord(): Opinion {
        // Vote strings with no matching constant, such as a free-text vote from the model, count
        // as ABSTAIN.
        val v = try { Vote.valueOf(this.vote) } catch (_: Exception) { Vote.ABSTAIN }
        // Persona names outside the three used in verifyParallel fall back to REVIEWER.
        val p = when (persona) {
            "FACT_CHECKER" -> Persona3.ARCHITECT
            "SOURCE_VALIDATOR" -> Persona3.REVIEWER
            "DATA_ADVERSARY" -> Persona3.ADVERSARY
            else -> Persona3.REVIEWER
        }
        return Opinion(p, v, summary, concerns)
    }

    /**
     * Spaces and punctuation are dropped before windowing, so bigrams span word boundaries and the
     * result ignores word order.
     */
    private fun String.bigrams(): Set<String> =
        filter { it.isLetterOrDigit() }.windowed(2).toSet()
}
